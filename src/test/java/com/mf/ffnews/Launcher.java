package com.mf.ffnews;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts MainActivity as Android does, with Robolectric as the device, and prints the address the WebView loaded.
 * mvn -q test -Dtest=Launcher [-Durl=notification address] [-Ddata=deep-link address]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Does Android's part first: sets up the manifest's providers (Firebase's init), then starts the activity. */
    static MainActivity start(Intent intent) {
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.mf.ffnews.firebaseinitprovider");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void run() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (System.getProperty("data") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("data")));
        }
        if (System.getProperty("url") != null) {
            intent.putExtra("url", System.getProperty("url"));
        }
        WebView web = start(intent).findViewById(R.id.webview);
        System.out.println(shadowOf(web).getLastLoadedUrl());
    }
}
