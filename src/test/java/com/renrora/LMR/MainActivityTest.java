/*
 * Robolectric tests that run MainActivity, its web view and chrome clients, the scanner activity
 * and device registration together. Before each test a NotificationServer is started on a free
 * port and the site is pointed at it, ignoreOnCreate is cleared, and both permissions are granted
 * so onCreate doesn't prompt. The server is stopped after each test. Registrations are sent from
 * background threads, so the tests wait for them on the server's received queue rather than
 * checking at once.
 */
package com.renrora.LMR;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code39Writer;
import com.renrora.LMR.camera1.Camera1ScannerActivity;
import com.renrora.LMR.user.User;
import com.renrora.LMR.user.UserRepo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import notificationserver.NotificationServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The login prefix built in onCreate, with the CompanyID resource as its last segment.
     */
    private static final String SITE = "https://mobile.service.example/Android/LMR";
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationServer server;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for any free port, which getPort then reports.
        server = new NotificationServer(0);
        NotificationServer.pointSiteAt(server.getPort());
        // The static flag would otherwise carry over from a test that ends with it set, such as
        // the Facility page test.
        MainActivity.ignoreOnCreate = false;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private MainActivity start() {
        // setup runs the activity through create, start and resume, and idle then runs any work
        // posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        client = shadowOf(webView).getWebViewClient();
        idle();
        return activity;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Waits for the server to register the user token, and gives the device token it got. */
    private String awaitRegistration(String token) throws InterruptedException {
        // Lines that don't match are skipped. The first pass checks "", which never matches, and
        // then polls, and a 10-second timeout yields null, which ends the loop. For example,
        // "registered Token=t9 DeviceToken=" returns "".
        String prefix = "registered Token=" + token + " DeviceToken=";
        for (String line = ""; line != null; line = server.received.poll(10, TimeUnit.SECONDS)) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return null;
    }

    private String deviceToken() {
        // getResult can be read directly because the task is already complete.
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    @Test
    public void startOpensPageOfStoredUser() throws Exception {
        // Three cold starts cover the three routes: with no user the login page loads and
        // registers under an empty token, a DRIVER gets the load list with its token, and a
        // STORAGE user gets the Facility page.
        start();
        assertEquals(SITE + "/Login", loaded());
        assertEquals(deviceToken(), awaitRegistration(""));

        UserRepo users = new UserRepo(app);
        users.insertUpdateUser(new User("DRIVER", "t1"));
        start();
        assertEquals(SITE + "/Load/All?Token=t1", loaded());

        users.insertUpdateUser(new User("STORAGE", "t2"));
        MainActivity activity = start();
        assertEquals(SITE + "/Facility/", loaded());
        // A Facility page asks for landscape when it finishes and sets ignoreOnCreate, so the next
        // start reopens that page and clears the flag.
        client.shouldOverrideUrlLoading(webView, SITE + "/Facility/Stock");
        client.onPageFinished(webView, loaded());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(MainActivity.ignoreOnCreate);

        // The landscape request creates the activity again: it reopens the saved page.
        start();
        assertEquals(SITE + "/Facility/Stock", loaded());
        assertFalse(MainActivity.ignoreOnCreate);
    }

    @Test
    public void logInStoresUserAndRegistersDevice() throws Exception {
        MainActivity activity = start();
        // Without UserType the URL doesn't count as a login: it loads unchanged and nothing is
        // stored.
        String withoutType = SITE + "/Home?FromLoginForm=True&Token=ab-12";
        client.shouldOverrideUrlLoading(webView, withoutType);
        idle();
        assertEquals(withoutType, loaded());
        assertNull(activity.getStoredToken());

        String url = SITE + "/Home?FromLoginForm=True&Token=ab-12&UserType=STORAGE";
        // With both Token and UserType the user is stored and the device registers under the new
        // token, and because the user is STORAGE a finished page asks for landscape.
        client.shouldOverrideUrlLoading(webView, url);
        idle();
        assertEquals(url, loaded());
        assertEquals("ab-12", activity.getStoredToken());
        assertEquals("STORAGE", activity.getStoredUserType());
        client.onPageFinished(webView, url);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(deviceToken(), awaitRegistration("ab-12"));
    }

    @Test
    public void logOutClearsDeviceAndUser() throws Exception {
        new UserRepo(app).insertUpdateUser(new User("DRIVER", "t9"));
        MainActivity activity = start();
        assertEquals(deviceToken(), awaitRegistration("t9"));

        // Logout sends a second registration with an empty device token, which removes t9 from the
        // server's map, and the stored user is cleared.
        client.shouldOverrideUrlLoading(webView, SITE + "/Logout");
        idle();
        assertEquals("", awaitRegistration("t9"));
        assertFalse(server.deviceTokens.containsKey("t9"));
        assertNull(activity.getStoredToken());
        // The login page waits for the logout page, so it doesn't cancel the logout request.
        assertEquals(SITE + "/Logout", loaded());
        client.onPageFinished(webView, SITE + "/Logout");
        assertEquals(SITE + "/Login", loaded());
    }

    @Test
    public void errorPageRoutesAndRegistersDevice() throws Exception {
        start();
        // The user is stored after start, so the error page routes by this new STORAGE user and
        // registers under t5.
        new UserRepo(app).insertUpdateUser(new User("STORAGE", "t5"));
        client.shouldOverrideUrlLoading(webView, SITE + "/Error?code=500");
        idle();
        assertEquals(SITE + "/Facility/", loaded());
        assertEquals(deviceToken(), awaitRegistration("t5"));
    }

    @Test
    public void linksGoToOtherApps() {
        MainActivity activity = start();
        // An outside web link, a mailto link and a tel link each start another app with
        // ACTION_VIEW, EXTRA_EMAIL or ACTION_DIAL, and the WebView stays on the login page.
        client.shouldOverrideUrlLoading(webView, "https://maps.google.com/?q=depot");
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("https://maps.google.com/?q=depot", maps.getDataString());

        client.shouldOverrideUrlLoading(webView, "mailto:yard@company.example");
        assertArrayEquals(new String[]{"yard@company.example"}, shadowOf(activity).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));

        client.shouldOverrideUrlLoading(webView, "tel:5551234");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        assertEquals(SITE + "/Login", loaded());
    }

    @Test
    public void ordinaryPagesAreSavedAndFacilityFlips() {
        MainActivity activity = start();
        // A finished page is saved as SAVED_URL. A non-Facility page leaves the orientation
        // unspecified, and a Facility page asks for landscape.
        client.shouldOverrideUrlLoading(webView, SITE + "/Orders");
        client.onPageFinished(webView, loaded());
        assertEquals(SITE + "/Orders", loaded());
        assertEquals(SITE + "/Orders", PreferenceManager.getDefaultSharedPreferences(app).getString("SAVED_URL", null));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        client.shouldOverrideUrlLoading(webView, SITE + "/Facility/Yard");
        client.onPageFinished(webView, loaded());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void loadErrorsShowOfflinePage() {
        start();
        String offline = "file:///android_asset/NoInternet.html";
        // The request-based error callback keeps the current page, and an HTTP error on an
        // ordinary page changes nothing and shows no toast.
        client.onReceivedError(webView, null, null);
        assertEquals(SITE + "/Login", loaded());

        client.shouldOverrideUrlLoading(webView, SITE + "/Orders");
        client.onReceivedHttpError(webView, null, null);
        assertEquals(SITE + "/Orders", loaded());
        assertNull(ShadowToast.getLatestToast());
        // The errorCode overload replaces the page with the offline asset.
        client.onReceivedError(webView, -2, "offline", SITE + "/Orders");
        assertEquals(offline, loaded());

        client.shouldOverrideUrlLoading(webView, SITE + "/Login");
        // An HTTP error on the login page also shows the offline page, with a toast that names
        // TMS-300.
        client.onReceivedHttpError(webView, null, null);
        assertEquals(offline, loaded());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("TMS-300"));
    }

    @Test
    public void downloadedReportIsSavedAndOpened() throws Exception {
        byte[] pdf = "%PDF-1.4 report".getBytes();
        // A loopback server on a free port returns the same PDF bytes for any path.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, pdf.length);
            exchange.getResponseBody().write(pdf);
            exchange.close();
        });
        files.start();
        MainActivity activity = start();
        String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/Reports/Daily.pdf";
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", pdf.length);

        Intent view = null;
        // Polls for up to 10 seconds, running the looper every 20 ms so the download thread's
        // posted OpenFile call can start its viewer.
        for (long end = System.currentTimeMillis() + 10000; view == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            view = shadowOf(activity).getNextStartedActivity();
        }
        files.stop(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("report.pdf", view.getData().getLastPathSegment());
        assertArrayEquals(pdf, Files.readAllBytes(new File(view.getData().getPath()).toPath()));

        // With activity checking on, a view intent that no app handles leads OpenFile to show a
        // toast instead of starting an activity.
        shadowOf(app).checkActivities(true);
        ((com.renrora.LMR.webview.CustomWebViewClient) client).OpenFile(url);
        assertEquals("No Application Available to View the PDF", ShadowToast.getTextOfLatestToast());
    }

    /** The device's media provider, which scans the camera's file for apps that target below R. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority("media").path(path).build());
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void fileInputGetsPickedImageCameraPhotoOrNull() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MainActivity activity = start();
        List<Uri[]> values = new ArrayList<>();
        ValueCallback<Uri[]> page = values::add;
        Uri picked = Uri.parse("content://media/external/images/7");

        // Three rounds of the chooser: a picked image's URI comes back unchanged, RESULT_OK with
        // no data gives the camera photo under "EPOD Damages/IMG_", and a cancel delivers null as
        // the third value.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, values.get(0));

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(values.get(1)[0].getPath().contains("EPOD Damages/IMG_"));

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, values.size());
        assertNull(values.get(2));
    }

    /** Gives the scanner's overlay a surface to draw on. */
    @Implements(SurfaceView.class)
    public static class ShadowOverlay extends ShadowSurfaceView {
        /**
         * A 640×480 surface, the same size as the frames built by frame().
         */
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
            }

            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, 640, 480);
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    private ActivityController<Camera1ScannerActivity> openScanner(MainActivity activity) {
        // The camera feature is switched on before scanVIN is called on the registered interface
        // object, as the page would call it. The scanner is then built from the intent
        // MainActivity started, so its result can be fed back with receiveResult.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ((MainActivity) shadowOf(webView).getJavascriptInterface("Android")).scanVIN();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Camera1ScannerActivity.class, request).setup();
    }

    /** An NV21 640x480 preview frame, blank or showing the text as a Code 39 barcode. */
    private static byte[] frame(String text) {
        // NV21 needs width×height luminance bytes plus half as many for chroma, so 307200 + 153600
        // = 460800. All bytes set to 255 give a white frame.
        byte[] data = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(data, (byte) 255);
        if (text != null) {
            BitMatrix code = new Code39Writer().encode(text, BarcodeFormat.CODE_39, 560, 160);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    // The 560×160 code is drawn in black into the luminance plane at x 40 to 599
                    // and y 160 to 319, leaving 40-pixel side margins, and the chroma is left
                    // untouched.
                    data[(y + 160) * 640 + x + 40] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return data;
    }

    @Test
    @Config(shadows = ShadowOverlay.class)
    public void scannedVinReachesPage() {
        MainActivity activity = start();
        Camera1ScannerActivity scanner = openScanner(activity).get();
        // The scanner's preview view must be the first child of camera_preview.
        assertSame(scanner.getPreview(), ((FrameLayout) scanner.findViewById(R.id.camera_preview)).getChildAt(0));

        String vin = "1HGCM82633A004352";
        // The blank frame is call 1, which is decoded and finds nothing. Calls 2 to 20 are
        // skipped, and call 21 is decoded and finishes with the VIN.
        scanner.onPreviewFrame(frame(null), null);
        byte[] vinFrame = frame(vin);
        // Only one frame in twenty is decoded.
        for (int i = 1; i < 20; i++) {
            scanner.onPreviewFrame(vinFrame, null);
        }
        assertFalse(scanner.isFinishing());
        scanner.onPreviewFrame(vinFrame, null);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // Feeding the scanner's result intent back to MainActivity must produce the onVINScanned
        // call with the VIN.
        shadowOf(activity).receiveResult(scanner.getIntent(), Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("onVINScanned('" + vin + "')", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void scannerFreesCameraAndCopesWithoutCameraOrOverlay() {
        MainActivity activity = start();
        ActivityController<Camera1ScannerActivity> controller = openScanner(activity);
        Camera1ScannerActivity scanner = controller.get();
        // Read by reflection to check the preview and release state on the shadow camera.
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        SurfaceHolder holder = scanner.getPreview().getHolder();
        scanner.getPreview().surfaceCreated(holder);
        assertTrue(shadowOf(camera).isPreviewing());
        // The preview stops with its surface when the scanner goes to the background, and starts with it again.
        scanner.getPreview().surfaceDestroyed(holder);
        assertFalse(shadowOf(camera).isPreviewing());
        scanner.getPreview().surfaceCreated(holder);
        assertTrue(shadowOf(camera).isPreviewing());

        // Here the overlay can't be locked, so the VIN isn't drawn, but it still comes back.
        scanner.onPreviewFrame(frame("1HGCM82633A004352"), camera);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Destroying the scanner must release the camera.
        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        // Without a camera feature the scanner finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(Camera1ScannerActivity.class).setup().get().isFinishing());
    }

    @Test
    public void torchFollowsLightAndGoesOffOnLeaving() {
        MainActivity activity = start();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        SensorManager sensors = (SensorManager) app.getSystemService(SensorManager.class);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        ActivityController<Camera1ScannerActivity> scanner = openScanner(activity);

        // A reading of 55 turns the torch on and 56 turns it off, so the switch point lies between
        // them.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{55}).build());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, scanner.get().getCameraParams().getFlashMode());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{56}).build());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, scanner.get().getCameraParams().getFlashMode());
        // After a dark reading of 10, destroying the scanner still leaves the flash off.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{10}).build());
        scanner.destroy();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, scanner.get().getCameraParams().getFlashMode());
    }
}
