/*
 * Checks MainActivity end to end under Robolectric: each test starts a fresh activity through
 * Launcher.start, which sets up the Firebase init provider first, then inspects the WebView's
 * shadow, the latest dialog or toast, and the intents the activity started. Work that the activity
 * posts to the main looper, such as dialog buttons and network answers, becomes visible only after
 * that looper is idled, which click and idleUntil do. The raffle test routes the app's HTTPS
 * through a local RaffleServer by setting the https.proxyPort system property for the length of
 * that test.
 */
package com.mf.ffnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.RaffleServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The address the activity loads when it gets no address it accepts, so tests compare against
     * it to show that a rejected extra or deep link fell back.
     */
    private static final String HOME = "https://gamefeed.example";

    private static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    /**
     * Starts a new activity with the address in the "url" extra, the way a notification does, and
     * returns the last address the WebView shadow recorded.
     */
    private static String loadedWithExtra(String url) {
        return shadowOf(web(Launcher.start(new Intent(Intent.ACTION_MAIN).putExtra("url", url)))).getLastLoadedUrl();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idling right after the click runs whatever the button's listener posted, so the next dialog,
     * dismissal or finish is already visible to the assertions.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper, where background answers are posted, until done holds or ten seconds pass. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The loop neither throws nor fails on timeout, so each caller asserts its own condition
        // afterwards; the sleep gives the background thread time to post its result.
        for (long deadline = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void opensHomePageInConfiguredWebView() {
        WebView web = web(Launcher.start(new Intent(Intent.ACTION_MAIN)));
        assertTrue(web.getParent() instanceof SwipeRefreshLayout);
        assertEquals(R.id.swipeToRefresh, ((SwipeRefreshLayout) web.getParent()).getId());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getBuiltInZoomControls());
    }

    @Test
    public void subscribesToNewsTopic() throws InterruptedException {
        MainActivity activity = Launcher.start(new Intent(Intent.ACTION_MAIN));
        // The queue is read again on each call because the subscription is written from a
        // background task after the activity starts.
        Supplier<String> queue = () -> activity.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .getString("topic_operation_queue", "");
        idleUntil(() -> queue.get().contains("S!news"));
        assertTrue(queue.get(), queue.get().contains("S!news"));
    }

    @Test
    public void notificationLoadsOnlySiteAddresses() {
        // Site host and its subdomains pass over both https and http; another host, an ftp scheme,
        // and an authority that puts the site name after a backslash and @ all fall back to HOME.
        assertEquals("https://gamefeed.example/noticias/1", loadedWithExtra("https://gamefeed.example/noticias/1"));
        assertEquals("http://x.gamefeed.example/a", loadedWithExtra("http://x.gamefeed.example/a"));
        assertEquals(HOME, loadedWithExtra("https://evil.example/"));
        assertEquals(HOME, loadedWithExtra("ftp://gamefeed.example/a"));
        assertEquals(HOME, loadedWithExtra("https://evil.example\\@gamefeed.example/"));
    }

    @Test
    public void deepLinkLoadsSitePage() {
        MainActivity activity = Launcher.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://gamefeed.example/noticias/2")));
        assertEquals("https://gamefeed.example/noticias/2", shadowOf(web(activity)).getLastLoadedUrl());

        // Only the host decides; the site name in the path does not make the link acceptable.
        activity = Launcher.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/gamefeed.example")));
        assertEquals(HOME, shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void pullReloadsAndFinishedPageStopsSpinner() {
        MainActivity activity = Launcher.start(new Intent(Intent.ACTION_MAIN));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeToRefresh);
        swipe.setRefreshing(true);
        // The listener is taken from the private mListener field so the refresh runs without a
        // simulated pull gesture; it must call reload once.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals(1, shadowOf(web(activity)).getReloadInvocations());

        shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), HOME);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void pageLinksAreHandedOn() {
        MainActivity activity = Launcher.start(new Intent(Intent.ACTION_MAIN));
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Both return false; the site page is loaded by the client, while the plugin popup-close
        // address is left alone, so the last loaded address stays the site page.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://gamefeed.example/noticias/3"));
        assertFalse(client.shouldOverrideUrlLoading(web,
                "https://m.facebook.com/plugins/close_popup.php?reload=https%3A%2F%2Fwww.facebook.com%2Fplugins%2Flike.php"));
        assertEquals("https://gamefeed.example/noticias/3", shadowOf(web).getLastLoadedUrl());

        // The send scheme becomes an ACTION_SEND intent for that package with the text
        // URL-decoded, so "Veja%20isto" arrives as "Veja isto".
        assertTrue(client.shouldOverrideUrlLoading(web, "whatsapp://send?text=Veja%20isto"));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("Veja isto", send.getStringExtra(Intent.EXTRA_TEXT));

        // The store's https page is rewritten to a market: address that keeps the query, here
        // id=com.example.game.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=com.example.game"));
        assertEquals(Uri.parse("market://details?id=com.example.game"), shadowOf(activity).getNextStartedActivity().getData());

        assertTrue(client.shouldOverrideUrlLoading(web, "https://youtu.be/abc"));
        assertEquals(Uri.parse("https://youtu.be/abc"), shadowOf(activity).getNextStartedActivity().getData());

        // Any other host stays inside the WebView: false and no started intent.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://other.example/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With checkActivities on, starting an intent nothing can resolve fails, which drives the
        // not-found toast path.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "whatsapp://send?text=Oi"));
        assertEquals("Whatsapp não foi encontrado no seu dispositivo!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void raffleSignUpReachesServer() throws Exception {
        // Port 0 lets the system choose a free proxy port; port() reports it so the property can
        // point there.
        RaffleServer server = new RaffleServer(0);
        String proxyPort = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        try {
            MainActivity activity = Launcher.start(new Intent(Intent.ACTION_MAIN));
            WebView web = web(activity);
            WebViewClient client = shadowOf(web).getWebViewClient();

            // The sign-up link is intercepted: the WebView moves to the live-streams page and the
            // raffle dialog opens, which the negative button simply closes.
            assertTrue(client.shouldOverrideUrlLoading(web, "https://gamefeed.example/ffnewsapp"));
            assertEquals("https://gamefeed.example/live-streams/", shadowOf(web).getLastLoadedUrl());
            AlertDialog raffle = (AlertDialog) ShadowDialog.getLatestDialog();
            click(raffle, AlertDialog.BUTTON_NEGATIVE);
            assertFalse(raffle.isShowing());

            // An empty id is refused by the server, nothing is stored and the error dialog
            // answers.
            assertEquals("Aconteceu um Erro! Tente mais tarde.", signUp(client, web, ""));
            assertEquals(0, server.signUps.size());

            // Gift position 2 is stored with the id as "123456 Techwear".
            assertTrue(signUp(client, web, "123456").startsWith("SHOW! INSCRIÇAO NO SORTEIO REALIZADA!"));
            assertEquals("123456 Techwear", server.signUps.get(0));
        } finally {
            System.setProperty("https.proxyPort", proxyPort);
            server.stop();
        }
    }

    /** Goes through SORTEIO and ESCOLHA O PRESENTE, and returns the message of the dialog that answers. */
    private static String signUp(WebViewClient client, WebView web, String id) throws InterruptedException {
        // Each call reopens the raffle dialog through the same link, so it works after an earlier
        // dialog was closed.
        client.shouldOverrideUrlLoading(web, "https://gamefeed.example/ffnewsapp");
        AlertDialog raffle = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("COLOQUE SEU ID", message(raffle));
        ((TextView) ((ViewGroup) raffle.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(id);
        click(raffle, AlertDialog.BUTTON_POSITIVE);

        AlertDialog gifts = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(17, gifts.getListView().getAdapter().getCount());
        gifts.getListView().performItemClick(null, 2, 2);
        // The answer dialog appears only after the network call returns and is posted to the main
        // looper, so the test waits until the latest dialog is no longer the gift list.
        idleUntil(() -> ShadowDialog.getLatestDialog() != gifts);
        return message(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backGoesBackOrAsksToLeave() {
        MainActivity activity = Launcher.start(new Intent(Intent.ACTION_MAIN));
        // With history available, back calls goBack once and opens no dialog.
        shadowOf(web(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());

        shadowOf(web(activity)).setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog leave = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Você deseja sair?", message(leave));
        // The negative button only dismisses; the activity stays, and only the positive button on
        // a second back press finishes it.
        click(leave, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(leave.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
