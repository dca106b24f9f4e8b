/*
 * Routes the links the embedded page follows. Error and login pages are swapped for a company page
 * chosen from the stored token, and the device's push registration is sent or cleared. Map, mail
 * and phone links go to other apps, and other links are saved and loaded in place. Two flags carry
 * work from shouldOverrideUrlLoading into onPageFinished, which forces landscape or loads the
 * login page after a logout. The error callbacks replace the page with a bundled offline page, and
 * OpenFile hands a report file to a viewer app. The context must be a MainActivity, since several
 * methods cast it.
 */
package com.renrora.LMR.webview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.renrora.LMR.MainActivity;
import com.renrora.LMR.R;
import com.renrora.LMR.notifications.NotificationService;
import com.renrora.LMR.user.User;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomWebViewClient extends WebViewClient {

    /**
     * Set by any branch that leads to a facility page; onPageFinished forces landscape once and
     * then clears it.
     */
    private boolean needsToFlip = false;
    /** Set when the logout URL is loaded, so the login page follows once it has finished. */
    private boolean needsLoginPage = false;
    /**
     * Used for preferences, resources and starting activities, and cast to MainActivity for the
     * stored token, the user repository and the orientation.
     */
    Context parent;

    public CustomWebViewClient(Context parent) {
        this.parent = parent;
    }

    /**
     * Writes the URL under SAVED_URL in the default shared preferences; commit writes
     * synchronously, so the value is stored when this returns.
     */
    public void saveURL(String url) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(parent).edit();
        editor.putString("SAVED_URL", url);
        editor.commit();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Error and login pages are never shown as requested; the user is sent to a page chosen
        // from the stored token and user type.
        if (url.contains("/Error") || url.contains("/Login")) {

            String tokenStored = ((MainActivity) parent).getStoredToken();
            String userTypeStored = ((MainActivity) parent).getStoredUserType();
            String urlLoad = "https://mobile.service.example/Android/" + parent.getResources().getString(R.string.CompanyID);

            // A stored token with type STORAGE leads to the Facility page and then landscape. A
            // token with any other type loads Load/All with the token in the query. No token gives
            // the login page.
            if (tokenStored != null && "STORAGE".equals(userTypeStored)) {
                urlLoad += "/Facility/";
                needsToFlip = true;
            }
            else {
                if (tokenStored != null) {
                    urlLoad += "/Load/All?Token=" + tokenStored;
                }
                else {
                    urlLoad += "/Login";
                }
            }
            view.loadUrl(urlLoad);

            // Send to notification server
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w("CustomWebView_Login", "Failed to get Instance ID", task.getException());
                                return;
                            }

                            // Get new Instance ID token
                            if (task.getResult() != null) {
                                // The registration token is sent only when a result exists, but
                                // the debug log below runs even when the result was null.
                                String registrationID = task.getResult().getToken();
                                new NotificationService().sendRegistrationToken(registrationID, parent.getApplicationContext());
                            }
                            Log.d("CustomWebView_Login", "Device Token Retrieved");
                        }
                    });
        }
        else if (url.contains("/Logout")) {
            // Clear the token on the notification server
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w("CustomWebView_Logout", "Failed to get Instance ID", task.getException());
                                return;
                            }

                            if (task.getResult() != null) {
                                // An empty token clears this device's registration, and the stored
                                // user is removed only then, so a failed lookup leaves the user
                                // stored.
                                new NotificationService().sendRegistrationToken("", parent.getApplicationContext());

                                // Remove user from app
                                ((MainActivity) parent).getUserRepo().removeUser();
                            }
                            Log.d("CustomWebView_Logout", "Device Token Cleared");
                        }
                    });

            // The logout URL is requested first. The login page follows in onPageFinished, so its
            // load doesn't cancel the logout request.
            view.loadUrl(url);
            // Read by onPageFinished when the logout page finishes loading.
            needsLoginPage = true;
        }
        else if (url.contains("FromLoginForm=True")) {

            // For a URL ending in Token=ab-12&UserType=STORAGE the groups are ab-12 and STORAGE.
            // Because of the $ anchor, UserType must be the last parameter, or nothing is stored.
            Pattern regex = Pattern.compile("Token=([0-9A-Za-z-]+).*UserType=([A-Za-z0-9]+)$");
            Matcher matches = regex.matcher(url);

            if (matches.find()) {
                String token = matches.group(1);
                String userType = matches.group(2);

                if ("STORAGE".equals(userType)) {
                    needsToFlip = true;
                }

                // Saved through the activity's user repository; the URL below is loaded even when
                // the pattern does not match.
                User user = new User(userType, token);
                ((MainActivity) parent).getUserRepo().insertUpdateUser(user);
            }

            view.loadUrl(url);

            // Send to notification server
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w("CustomWebView_Login", "Failed to get Instance ID", task.getException());
                                return;
                            }

                            // Get new Instance ID token
                            if (task.getResult() != null) {
                                String registrationID = task.getResult().getToken();
                                new NotificationService().sendRegistrationToken(registrationID, parent.getApplicationContext());
                            }
                            Log.d("CustomWebView_Login", "Device Token Retrieved");
                        }
                    });
        }
        else if (url.contains("maps.google.com")) {
            // Map links open in whatever app handles the URL, outside the WebView.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            parent.startActivity(intent);
        }
        else if (url.startsWith("mailto:")) {
            url = url.replace("mailto:", "");
            Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            emailIntent.setType("application/octet-stream");

            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{url.split("/\\?/")[0]});
            parent.startActivity(emailIntent);
        }
        else if (url.startsWith("tel:")) {
            // Phone links open the dialer with the number filled in; ACTION_DIAL does not place
            // the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            parent.startActivity(intent);
        }
        else {
            // Every other URL is remembered under SAVED_URL before it loads, and a URL containing
            // Facility also forces landscape.
            saveURL(url);
            view.loadUrl(url);

            if (url.contains("Facility")) {
                needsToFlip = true;
            }
        }
        // Returning true in every branch tells the WebView that this client handled the URL, so it
        // never loads the URL itself; branches that show a page call loadUrl explicitly.
        return true;
    }

    public void OpenFile(String fileName) {
        String type = "*/*";
        String extension = "." + MimeTypeMap.getFileExtensionFromUrl(fileName);

        switch (extension.toLowerCase()) {
            case ".pdf":
                type = "application/pdf";
                break;
            case ".jpg":
            case ".jpeg":
            case ".png":
                type = "image/jpeg";
                break;
            case ".xls":
            case ".xlsx":
                type = "application/vnd.ms-excel";
                break;
            case ".doc":
            case ".docx":
                type = "application/msword";
                break;
        }

        String filePath = Environment.getExternalStorageDirectory().getPath() + "/report" + extension;
        File reportFile = new File(filePath);


        try {
            byte[] fileContent = Files.readAllBytes(reportFile.toPath());
            Files.write(reportFile.toPath(), fileContent);
        } catch (IOException e) {
            e.printStackTrace();
        }

        reportFile.setReadable(true);

        // A file URI is handed to a viewer app, opened as a separate document in a new task.
        Uri target = Uri.fromFile(reportFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(target, type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        try
        {
            // If no app accepts the intent, startActivity throws, and a short toast is shown
            // instead of a crash.
            parent.startActivity(intent);
        }
        catch (Exception e)
        {
            Toast.makeText(parent, "No Application Available to View the PDF", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Loads the offline page bundled in the app's assets.
     */
    public void loadNoInternetPage(WebView view) {
        view.loadUrl("file:///android_asset/NoInternet.html");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Runs after each page load, and the flags set while routing are consumed here, each at
        // most once.
        MainActivity activityParent = (MainActivity) parent;

        if (needsToFlip) {
            // ignoreOnCreate is set before the orientation change, which can restart the activity,
            // so MainActivity can tell this restart apart.
            activityParent.ignoreOnCreate = true;
            activityParent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            needsToFlip = false;
        }
        if (needsLoginPage) {
            // Cleared before loading, so this second load, which also ends in onPageFinished, does
            // not loop.
            needsLoginPage = false;
            view.loadUrl("https://mobile.service.example/Android/" + parent.getResources().getString(R.string.CompanyID) + "/Login");
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        // Errors while a login page is shown are left alone, so it keeps its own content. With no
        // page shown yet, the offline page is loaded.
        if (view.getUrl() == null || !view.getUrl().toLowerCase().contains("/login")) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            loadNoInternetPage(view);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Same rule as the older callback, with a toast added; this overload is called for
        // failures of any resource, not only the main page.
        if (view.getUrl() == null || !view.getUrl().toLowerCase().contains("/login")) {
            Toast.makeText(parent, "An error has occured, please check your network connection. (TMS-200)", Toast.LENGTH_LONG).show();
            super.onReceivedError(view, request, error);
            loadNoInternetPage(view);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Unlike the two network-error callbacks, this reacts only while a login page is shown: an
        // HTTP error status there shows a toast and the offline page.
        if (view.getUrl() != null && view.getUrl().toLowerCase().contains("/login")) {
            Toast.makeText(parent, "An error has occured, please check your network connection. (TMS-300)", Toast.LENGTH_LONG).show();
            super.onReceivedHttpError(view, request, errorResponse);
            loadNoInternetPage(view);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Keeps the default behaviour, which cancels the load on a certificate error.
        super.onReceivedSslError(view, handler, error);
    }


}
