/*
 * Sends this device's instance token to the site's Notification/Register endpoint as a form that
 * pairs it with the stored user's token. The user is read at once on the caller's thread, and the
 * POST runs on a new thread. The call therefore returns before the request ends, and a failure is
 * only logged. With no stored user the Token field is empty, as at first start.
 */
package com.renrora.LMR.notifications;

import android.content.Context;
import android.util.Log;

import com.renrora.LMR.R;
import com.renrora.LMR.user.User;
import com.renrora.LMR.user.UserRepo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Registers this device's instance token with the notification server under the stored user's
 * token. An empty device token clears the registration.
 */
public class NotificationService {

    public void sendRegistrationToken(final String registrationID, Context context) {
        // Read now: log out removes the user right after this call.
        User user = new UserRepo(context).getUser();
        // Read before the thread starts, because the caller may change the stored user as soon as
        // this returns.
        final String token = user == null ? "" : user.getToken();
        final String address = "https://mobile.service.example/Android/" + context.getResources().getString(R.string.CompanyID) + "/Notification/Register";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both fields are form-encoded, so token ab-12 with device token d gives
                    // "Token=ab-12&DeviceToken=d", and an empty device token sends "DeviceToken="
                    // with nothing after it.
                    String body = "Token=" + URLEncoder.encode(token, "UTF-8") + "&DeviceToken=" + URLEncoder.encode(registrationID, "UTF-8");
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    // getResponseCode waits for the server's reply, so the log line appears only
                    // once the request has finished.
                    Log.d("NotificationService", "Registration sent: " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e("NotificationService", "Failed to send registration", e);
                }
            }
        }).start();
    }
}
