/*
 * Runs the app once under Robolectric and prints what it did. A NotificationServer is started on a
 * free port and the site is pointed at it. MainActivity is created, and the main looper runs so
 * that posted work is done. The WebView's last loaded URL is printed, then the first line the
 * server received within 10 seconds, or null when none arrives. The server is stopped at the end.
 */
package com.renrora.LMR;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import notificationserver.NotificationServer;

/**
 * Starts the app with Robolectric as its host: `mvn -B test -Dtest=StartApp`. The notification
 * server stand-in takes the site's registrations.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        NotificationServer server = new NotificationServer(0);
        NotificationServer.pointSiteAt(server.getPort());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("The WebView opened " + shadowOf(webView).getLastLoadedUrl());
        // Registration is sent from a background thread, so poll may block for up to 10 seconds.
        System.out.println("The server received: " + server.received.poll(10, TimeUnit.SECONDS));
        server.stop();
    }
}
