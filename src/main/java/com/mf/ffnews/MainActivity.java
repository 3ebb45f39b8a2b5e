/*
 * Hosts the site in a full-screen WebView and routes some links out to other apps or to a giveaway
 * form. onCreate picks the start address (the default, then a deep-link URI, then a "url" extra,
 * each kept only if isSiteUrl accepts it), sets up the WebView, subscribes to the "news" push
 * topic and loads that address. The WebViewClient remembers the last in-site page, hands
 * messaging, store and video links to other apps, and opens a two-step dialog whose choice reaches
 * recovery. recovery POSTs the typed id, push token and chosen item with Volley and reports the
 * outcome in a dialog.
 */
package com.mf.ffnews;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Assigned near the end of onCreate. onPageFinished runs on the main thread after onCreate
     * returns, so the field is set by the time it is used to stop the refresh spinner.
     */
    SwipeRefreshLayout swipe;
    private WebView mweb;
    private RequestQueue queue;
    /**
     * Most recent in-site URL seen by shouldOverrideUrlLoading, reloaded when the plugin
     * close-popup URL comes through.
     */
    String last = "https://gamefeed.example";
    /**
     * Start address; onCreate may replace it with a deep link and then with the "url" extra, so
     * the extra wins when both pass isSiteUrl.
     */
    String link = "https://gamefeed.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Opened from a deep link: rebuild the page address from the intent URI.
        try {
            if (getIntent().toUri(Intent.URI_INTENT_SCHEME).toLowerCase().contains("gamefeed.example") && getIntent().toUri(Intent.URI_INTENT_SCHEME).toLowerCase().contains("intent")){
                String deepLink = "https" + getIntent().toUri(Intent.URI_INTENT_SCHEME).replace("#Intent","intent").split("intent")[1];
                if (isSiteUrl(deepLink)) {
                    link = deepLink;
                }
            }
        }catch (Exception e){}


        // The returned token is discarded here; recovery reads it again when it sends a form.
        FirebaseInstanceId.getInstance().getToken();
        FirebaseMessaging.getInstance().subscribeToTopic("news");
        mweb = findViewById(R.id.webview);
        mweb.getSettings().setJavaScriptEnabled(true);
        mweb.setFocusable(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        mweb.getSettings().setBuiltInZoomControls(true);
        mweb.getSettings().setDisplayZoomControls(false);
        mweb.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mweb.getSettings().setDomStorageEnabled(true);
        mweb.getSettings().setAppCacheEnabled(true);
        mweb.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mweb.getSettings().setSavePassword(true);
        mweb.getSettings().setSaveFormData(true);
        mweb.getSettings().setEnableSmoothTransition(true);
        registerForContextMenu(mweb);

        // Third-party cookie acceptance is a per-WebView setting from API 21 on; older releases
        // only get the global cookie switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mweb, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }


        String extraUrl = getIntent().getStringExtra("url");
        // The null check has to come first, because isSiteUrl calls indexOf on its argument.
        if (extraUrl != null && isSiteUrl(extraUrl)) {
            link = extraUrl;
        }
        mweb.loadUrl(link);
        mweb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                swipe.setRefreshing(false);
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matches by substring, so any URL containing "://" plus the site host and a slash
                // is recorded.
                if (url.contains("://gamefeed.example/")){
                    last = url;
                }

                // After reloading the saved page, the method still runs the checks below; none of
                // their prefixes match this URL, so it reaches the final return false.
                if (url.contains("//m.facebook.com/plugins/close_popup.php?reload=https%3A%2F%2Fwww.facebook.com%2Fplugins%2Flike.php")){
                    mweb.loadUrl(last);
                }

                // The "text" query parameter becomes the EXTRA_TEXT of a plain-text ACTION_SEND
                // pinned to the messaging package. Returning true in every case keeps the WebView
                // from trying to load the custom scheme; if the package is missing, startActivity
                // throws and a toast is shown instead.
                if (url.startsWith("whatsapp://")) {
                    try {
                        Uri uri = Uri.parse(url);
                        String message = uri.getQueryParameter("text");
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        sendIntent.setType("text/plain");
                        sendIntent.setPackage("com.whatsapp");
                        startActivity(sendIntent);
                    } catch (Exception ex) {
                        Toast.makeText(MainActivity.this, "Whatsapp não foi encontrado no seu dispositivo!", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                if (url.startsWith("https://play.google.com/store/apps/details?id=")) {
                    try {
                        Intent intent = new Intent();
                        intent.setData(Uri.parse("market://details?id=" + url.replace("https://play.google.com/store/apps/details?id=", "").replace("http://play.google.com/store/apps/details?id=", "")));
                        startActivity(intent);
                        return true;
                    } catch (Exception ex) {
                        Toast.makeText(MainActivity.this, "Playstore não foi encontrada no seu dispositivo!", Toast.LENGTH_SHORT).show();
                    }
                }
                // Video links go to whatever app handles the URL. On failure the toast shows and
                // the method falls through to return false, so the page loads in the WebView.
                if (url.startsWith("https://youtu.be/") || url.startsWith("https://www.youtube.com/")) {
                    try {
                        Intent intent = new Intent();
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception ex) {
                        Toast.makeText(MainActivity.this, "Youtube não foi encontrada no seu dispositivo!", Toast.LENGTH_SHORT).show();
                    }
                }
                // The giveaway path is never loaded. The WebView goes to the live-streams page
                // instead, and a dialog asks for a numeric id.
                if (url.startsWith("https://gamefeed.example/ffnewsapp")) {
                    mweb.loadUrl("https://gamefeed.example/live-streams/");
                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                    alert.setTitle("SORTEIO");
                    alert.setMessage("COLOQUE SEU ID");
                    // Declared final so the nested listeners can read the typed id when an item is
                    // picked.
                    final EditText input = new EditText(MainActivity.this);
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.setRawInputType(Configuration.KEYBOARD_12KEY);
                    input.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT)
                    );

                    alert.setView(input);

                    // Confirming the id opens a second dialog listing the items; nothing is sent
                    // until an item is tapped.
                    alert.setPositiveButton("ENVIAR", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                            alert.setTitle("ESCOLHA O PRESENTE");
                            CharSequence[] items = {
                                    "Águia Branca",
                                    "Indio",
                                    "Techwear",
                                    "Assassino das Sombras",
                                    "India",
                                    "Diabinha",
                                    "PCT Rei Caveira",
                                    "Vermelho Quente",
                                    "Dinastia de Guerreiros",
                                    "Anjo da Guarda",
                                    "Mochila Dragão",
                                    "Hayato",
                                    "Moco",
                                    "Rafael",
                                    "Laura",
                                    "PCT Comando",
                                    "PCT Linha de Frente"
                            };
                            alert.setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Each case passes the same text as items[whichButton], so the
                                    // array and the switch must stay aligned: tapping the fourth
                                    // row gives index 3 and sends "Assassino das Sombras", and an
                                    // item added without a case does nothing. An empty id field is
                                    // sent as "".
                                    switch (whichButton) {
                                        case 0:recovery(input.getText().toString(),"Águia Branca");
                                            break;
                                        case 1:recovery(input.getText().toString(),"Indio");
                                            break;
                                        case 2:recovery(input.getText().toString(),"Techwear");
                                            break;
                                        case 3:recovery(input.getText().toString(),"Assassino das Sombras");
                                            break;
                                        case 4:recovery(input.getText().toString(),"India");
                                            break;
                                        case 5:recovery(input.getText().toString(),"Diabinha");
                                            break;
                                        case 6:recovery(input.getText().toString(),"PCT Rei Caveira");
                                            break;
                                        case 7:recovery(input.getText().toString(),"Vermelho Quente");
                                            break;
                                        case 8:recovery(input.getText().toString(),"Dinastia de Guerreiros");
                                            break;
                                        case 9:recovery(input.getText().toString(),"Anjo da Guarda");
                                            break;
                                        case 10:recovery(input.getText().toString(),"Mochila Dragão");
                                            break;
                                        case 11:recovery(input.getText().toString(),"Hayato");
                                            break;
                                        case 12:recovery(input.getText().toString(),"Moco");
                                            break;
                                        case 13:recovery(input.getText().toString(),"Rafael");
                                            break;
                                        case 14:recovery(input.getText().toString(),"Laura");
                                            break;
                                        case 15:recovery(input.getText().toString(),"PCT Comando");
                                            break;
                                        case 16:recovery(input.getText().toString(),"PCT Linha de Frente");
                                            break;
                                    }
                                }
                            });
                            alert.create().show();
                        }
                    });

                    alert.setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });

                    alert.show();
                    // Returning true tells the WebView the URL was handled here.
                    return true;
                } else {
                    // False lets the WebView load the URL itself; this is also the result for
                    // in-site links and for the popup URL after last is reloaded.
                    return false;
                }
            }
        });
        swipe = findViewById(R.id.swipeToRefresh);
        // Pull-to-refresh reloads the current page; the spinner keeps turning until onPageFinished
        // clears it.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mweb.reload();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and asks to quit only on the first page.
        // setCancelable(false) means only the two buttons close the dialog, and "Sim" finishes the
        // activity.
        if (mweb.canGoBack()) {
            mweb.goBack();
        } else {

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Você deseja sair?").setCancelable(false).setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                    finish();
                }
            }).setNegativeButton("Não", new DialogInterface.OnClickListener() {
                public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();

        }
    }

    /**
     * Needs a non-null url. Any backslash is rejected before parsing, and the string must parse to
     * a scheme and a host.
     */
    private static boolean isSiteUrl(String url) {
        if (url.indexOf('\\') >= 0) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return false;
        }
        if (!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http")) {
            return false;
        }
        host = host.toLowerCase();
        // Accepts the exact host or a subdomain such as "news." plus the host. A host that merely
        // ends in the same letters without the dot before them fails endsWith.
        return host.equals("gamefeed.example") || host.endsWith(".gamefeed.example");
    }

    /**
     * Builds the JSON body from the typed id, the current push token and the item label, then
     * POSTs it to the site's endpoint.
     */
    public void recovery(String id, String item) {
        // getToken can return null before a token exists; org.json's put with a null value removes
        // the key, so the body then has no "chanell" entry.
        final String registrationId = FirebaseInstanceId.getInstance().getToken();
        JSONObject jsonBody = new JSONObject();
        // A JSONException leaves the body holding only the keys put before the failure, and the
        // request is still sent.
        try {
            jsonBody.put("id", id);
            jsonBody.put("chanell", registrationId);
            jsonBody.put("item", item);
        } catch (JSONException e) {

        }

        // One queue is created on first use and reused for later submissions.
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }

        final String url = "https://gamefeed.example/ffnews.php";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println(response);
                // Success is decided by the substring "sucesso" anywhere in the serialized reply;
                // any other JSON reply shows the error dialog.
                if (response.toString().contains("sucesso")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage("SHOW! INSCRIÇAO NO SORTEIO REALIZADA! CASO VOCÊ VENÇA O SORTEIO, É NECESSÁRIO ESTÁ NA LIVE E ACEITAR NOSSO CONVITE DENTRO DO JOGO.");
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage("Aconteceu um Erro! Tente mais tarde.");
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Aconteceu um Erro! Tente mais tarde.");
                builder.setCancelable(true);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        });
        queue.add(jsonObjReq);
    }

}
