/*
 * Hosts the site in a WebView and connects it to native features. The page's "Android" JavaScript
 * interface starts the VIN scanner, and the scanned VIN comes back through onActivityResult into
 * the page's onVINScanned function. File inputs go through the chrome client and are answered in
 * the same callback. Downloads are saved by downloadReport before the web view client opens them.
 * The start page goes through the web view client's routing rather than loadUrl, and the static
 * ignoreOnCreate flag lets a recreated activity resume at the saved page.
 */
package com.renrora.LMR;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renrora.LMR.camera1.Camera1ScannerActivity;
import com.renrora.LMR.user.User;
import com.renrora.LMR.user.UserRepo;
import com.renrora.LMR.webview.CustomWebViewClient;
import com.renrora.LMR.webview.FileChooserWebChromeClient;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app's only screen: a WebView on the company's mobile site. The page reaches the VIN scanner
 * through the "Android" JavaScript interface.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request codes that onActivityResult uses to tell a file chooser result from a scanner
     * result, so the two values must differ.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    private static final int SCANNER_RESULTCODE = 2;

    /** Set before a landscape request, which creates the activity again on the saved page. */
    public static boolean ignoreOnCreate = false;

    private WebView webView;
    private CustomWebViewClient webViewClient;
    private FileChooserWebChromeClient chromeClient;
    private UserRepo userRepo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        userRepo = new UserRepo(this);

        webView = findViewById(R.id.webview);
        // Page script must run for the site and for the "Android" interface to work, and DOM
        // storage lets the site keep data between pages.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webViewClient = new CustomWebViewClient(this);
        chromeClient = new FileChooserWebChromeClient(this);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        // Page script can then call only the methods here marked @JavascriptInterface, which in
        // this class is scanVIN alone.
        webView.addJavascriptInterface(this, "Android");
        // Each download the page starts is fetched here instead of by the WebView.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                downloadReport(url);
            }
        });

        // One request asks for both permissions whenever either one is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

        // The web view client writes SAVED_URL as pages finish, so a recreation after a landscape
        // request reopens the last page, for example /Facility/Stock.
        String savedUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("SAVED_URL", null);
        if (ignoreOnCreate && savedUrl != null) {
            webView.loadUrl(savedUrl);
        } else {
            // Routing instead of loadUrl lets a stored user skip the login page: a DRIVER with
            // token t1 lands on /Load/All?Token=t1, and a STORAGE user on /Facility/.
            webViewClient.shouldOverrideUrlLoading(webView, "https://mobile.service.example/Android/" + getResources().getString(R.string.CompanyID) + "/Login");
        }
        // Cleared so that only the one recreation right after a landscape request reuses the saved
        // page, and any later start routes afresh.
        ignoreOnCreate = false;
    }

    /** Saves the report as "report.<ext>" in external storage, where OpenFile looks for it. */
    private void downloadReport(final String url) {
        // Network reads can't run on the main thread, so the copy runs on a worker thread and then
        // hands back to the UI thread to open the file.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The extension comes from the URL, so .../Reports/Daily.pdf is saved as
                // report.pdf, and REPLACE_EXISTING lets each new report overwrite the last one of
                // that type.
                File report = new File(Environment.getExternalStorageDirectory(), "report." + MimeTypeMap.getFileExtensionFromUrl(url));
                try (InputStream in = new URL(url).openStream()) {
                    Files.copy(in, report.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    Log.e("MainActivity", "Failed to download the report", e);
                    // When the copy fails, the report is not opened.
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webViewClient.OpenFile(url);
                    }
                });
            }
        }).start();
    }

    /**
     * The page calls this on a WebView background thread, and the VIN comes back later under
     * SCANNER_RESULTCODE.
     */
    @JavascriptInterface
    public void scanVIN() {
        startActivityForResult(new Intent(this, Camera1ScannerActivity.class), SCANNER_RESULTCODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Answers only while the chooser has a pending callback. A picked item's URI wins, and
        // with no data the camera photo's URI from getImageUri is used. A cancel passes null,
        // which the WebView needs before it can show another chooser.
        if (requestCode == FILECHOOSER_RESULTCODE && chromeClient.getmUploadMessage() != null) {
            Uri[] result = null;
            if (resultCode == RESULT_OK) {
                result = new Uri[]{data != null && data.getData() != null ? data.getData() : chromeClient.getImageUri()};
            }
            chromeClient.getmUploadMessage().onReceiveValue(result);
        } else if (requestCode == SCANNER_RESULTCODE && resultCode == RESULT_OK) {
            // The VIN reaches the page as a quoted string argument to onVINScanned.
            webView.evaluateJavascript("onVINScanned('" + data.getStringExtra("vin") + "')", null);
        }
    }

    /**
     * Each call reads preferences afresh, so a login or logout by the web view client shows at
     * once, and the result is null while no user is stored.
     */
    public String getStoredToken() {
        User user = userRepo.getUser();
        return user == null ? null : user.getToken();
    }

    public String getStoredUserType() {
        User user = userRepo.getUser();
        return user == null ? null : user.getUserType();
    }

    public UserRepo getUserRepo() {
        return userRepo;
    }
}
