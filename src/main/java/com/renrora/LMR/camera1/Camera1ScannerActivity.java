/*
 * Opens the default camera, adds a CameraPreview to the layout and draws a scan overlay on a
 * second transparent surface. CameraPreview's surfaceChanged registers this activity as the
 * preview callback, so onPreviewFrame runs for each camera frame. Each frame redraws the overlay:
 * a dimmed screen, a red scan frame and pulsing crosshairs. Once every twenty frames, the raw
 * bytes go to VINScanner. When a VIN is found, it is returned in the "vin" extra with RESULT_OK
 * and the activity finishes. On devices with a flash and a light sensor, ambient light switches
 * the torch on and off, and onDestroy undoes this and releases the camera.
 */
package com.renrora.LMR.camera1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.renrora.LMR.R;
import com.renrora.LMR.scanner.VINScanner;

import java.util.List;

public class Camera1ScannerActivity extends AppCompatActivity implements Camera.PreviewCallback {
    private static String TAG = "Scanner Activity";
    private SurfaceView rectangleOverlay;
    private SurfaceHolder rectangleOverlayHolder;
    /**
     * Crosshair endpoints as two segments of four floats each (x0, y0, x1, y1), rebuilt on every
     * drawn frame.
     */
    private float[] lines;
    private Camera mCamera;
    private CameraPreview mPreview;
    private Button flashlightButton;
    private Paint paint;
    private VINScanner scanner;
    /**
     * Frame counter running from 0 to 19; a scan is attempted only when it is 0.
     */
    private int count = 0;
    /**
     * Alternates between 0 and 1 on each drawn frame, so the crosshair alpha changes only on every
     * second drawn frame.
     */
    private int frameCount = 0;
    private int crosshairAlpha = 255;
    /**
     * Direction of the crosshair pulse: true while the alpha is falling.
     */
    private boolean fadeDown = true;
    private SensorManager mSensorManager;
    private Sensor mLightSensor;
    /**
     * Stays null unless a flash and a light sensor both exist; onDestroy relies on this to decide
     * whether to turn the torch off.
     */
    private SensorEventListener sensorListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scanner);

        // Create an instance of Camera
        if (checkCameraHardware(this)) {
            mCamera = getCameraInstance();
        }
        // Without a camera, or when another client holds it, the scanner closes with no result.
        if (mCamera == null) {
            finish();
            return;
        }

        // Initial orientation only; CameraPreview.surfaceChanged later sets 90 or 180 depending on
        // display rotation.
        mCamera.setDisplayOrientation(0);

        Camera.Parameters params = mCamera.getParameters();
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

        // The same params object is captured by the light listener, so each flash change also
        // re-sends this focus mode.
        mCamera.setParameters(params);
        // Create our Preview view and set it as the content of our activity.
        mPreview = new CameraPreview(this, mCamera);
        FrameLayout preview = findViewById(R.id.camera_preview);
        // CameraPreview's surface callbacks start the preview once this view's surface exists.
        preview.addView(mPreview);

        // Create a paint instance for use on the rectangle surface overlay
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        rectangleOverlay = findViewById(R.id.rectangleOverlay);
        rectangleOverlayHolder = rectangleOverlay.getHolder();
        rectangleOverlayHolder.setFormat(PixelFormat.TRANSLUCENT);
        // Media-overlay z-order with a translucent format keeps the overlay above the camera
        // surface, while its cleared pixels show the preview.
        rectangleOverlay.setZOrderMediaOverlay(true);

        // Add the sensor manager to check what is the lighting conditions the device is in. If device doesn't have a flash or the light sensor, this will just be ignored.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (mLightSensor != null) {
                sensorListener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent sensorEvent) {
                        try {
                            if (sensorEvent.sensor.getType() == Sensor.TYPE_LIGHT) {
                                // values[0] is in lux. For example, a reading of 40 turns the
                                // torch on and 120 turns it off. setParameters is called on every
                                // event, even when the mode is unchanged.
                                if (sensorEvent.values[0] <= 55) {
                                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                    mCamera.setParameters(params);
                                } else {
                                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    mCamera.setParameters(params);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int i) {
                    }
                };
                mSensorManager.registerListener(sensorListener, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        // Created last; onPreviewFrame checks for null before scanning.
        scanner = new VINScanner(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sensorListener != null) {
            try {
                // Unregistering first stops later sensor events from switching the torch back on
                // after it is turned off here.
                mSensorManager.unregisterListener(sensorListener);
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The camera is released, so a later scanner or another app can open it.
        if (mCamera != null) {
            // The callback is cleared before stopping and releasing, so no frame is delivered for
            // a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
        }
    }

    /**
     * Check if this device has a camera
     */
    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
// no camera on this device
            return false;
        }
    }

    /*
     * A safe way to get an instance of the Camera object.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            // Camera.open throws when the camera is in use or unavailable; the null returned then
            // makes onCreate finish.
            c = Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    public Camera.Parameters getCameraParams() {
        // Valid only after onCreate has opened the camera; otherwise mCamera is null.
        return mCamera.getParameters();
    }

    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {


        }
    };

    public CameraPreview getPreview() {
        return mPreview;
    }

    public VINScanner getScanner() {
        return scanner;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // After finish() has been called, for example once a VIN is returned, remaining frames are
        // ignored.
        if (isFinishing()) {
            return;
        }
        // lockCanvas returns null while the overlay surface isn't ready; drawing is then skipped,
        // but scanning below still runs.
        Canvas canvas = rectangleOverlayHolder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            paint.reset();
// Dark (alpha 70) layer covering the whole screen
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setAlpha(70);
            canvas.drawRect(new Rect(rectangleOverlayHolder.getSurfaceFrame().left, rectangleOverlayHolder.getSurfaceFrame().top, rectangleOverlayHolder.getSurfaceFrame().right, rectangleOverlayHolder.getSurfaceFrame().bottom), paint);
// The inner scan area is cleared from the dark background
            paint.setAlpha(0);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // The CLEAR xfermode punches the scan area out of the dark layer, inset 6% of the
            // width and 8% of the height on each side. For a 1080x1920 frame this is left 64, top
            // 153, right 1016 and bottom 1767, since each inset is truncated to an int.
            canvas.drawRect(new Rect(rectangleOverlayHolder.getSurfaceFrame().left + (int) (rectangleOverlayHolder.getSurfaceFrame().right * 0.06), rectangleOverlayHolder.getSurfaceFrame().top + (int) (rectangleOverlayHolder.getSurfaceFrame().bottom * 0.08), rectangleOverlayHolder.getSurfaceFrame().right - (int) (rectangleOverlayHolder.getSurfaceFrame().right * 0.06), rectangleOverlayHolder.getSurfaceFrame().bottom - (int) (rectangleOverlayHolder.getSurfaceFrame().bottom * 0.08)), paint);
// Draw the red rectangle
            paint.reset();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.RED);
            paint.setAlpha(255);
            paint.setStrokeWidth(3f);
            // Outlines the same inset rectangle, so the red border sits exactly on the edge of the
            // cleared area.
            canvas.drawRect(new Rect(rectangleOverlayHolder.getSurfaceFrame().left + (int) (rectangleOverlayHolder.getSurfaceFrame().right * 0.06), rectangleOverlayHolder.getSurfaceFrame().top + (int) (rectangleOverlayHolder.getSurfaceFrame().bottom * 0.08), rectangleOverlayHolder.getSurfaceFrame().right - (int) (rectangleOverlayHolder.getSurfaceFrame().right * 0.06), rectangleOverlayHolder.getSurfaceFrame().bottom - (int) (rectangleOverlayHolder.getSurfaceFrame().bottom * 0.08)), paint);
            paint.setStrokeWidth(3f);
// Draw the crosshairs
            if (frameCount == 1) {
                if (crosshairAlpha > 64 && crosshairAlpha < 255) {
                    if (fadeDown)
                        crosshairAlpha -= 20;
                    else crosshairAlpha += 20;
                } else if (crosshairAlpha == 255) {
                    crosshairAlpha -= 20;
                    fadeDown = true;
                } else {
                    crosshairAlpha += 20;
                    fadeDown = false;
                }
            }
            paint.setAlpha(crosshairAlpha);
            // One vertical line at half the width, from 8% to 92% of the height, and one
            // horizontal line at half the height, from 6% to 94% of the width. For 1080x1920 these
            // are x=540 from 153.6 to 1766.4, and y=960 from 64.8 to 1015.2.
            lines = new float[]{rectangleOverlayHolder.getSurfaceFrame().right / 2.0f, rectangleOverlayHolder.getSurfaceFrame().bottom * 0.08f,
                    rectangleOverlayHolder.getSurfaceFrame().right / 2.0f, rectangleOverlayHolder.getSurfaceFrame().bottom * 0.92f,
                    rectangleOverlayHolder.getSurfaceFrame().right * 0.06f, rectangleOverlayHolder.getSurfaceFrame().bottom / 2.0f,
                    rectangleOverlayHolder.getSurfaceFrame().right * 0.94f, rectangleOverlayHolder.getSurfaceFrame().bottom / 2.0f};
            canvas.drawLines(lines, paint);
            canvas.scale(20, 20);
            rectangleOverlayHolder.unlockCanvasAndPost(canvas);
            if (frameCount < 1) {
                frameCount += 1;
            } else {
                frameCount = 0;
            }
        }
        // count reaches 20 only after twenty increments, so scans run on frames 0, 20, 40 and so
        // on.
        if (count == 20) {
            count = 0;
        }
        if (count == 0 && scanner != null) {
            // data is the raw preview frame in the camera's preview format, unchanged.
            final List<Object> vinData = scanner.getDataFromBarcodeByteArray(data);
            if (vinData != null && !vinData.isEmpty()) {
                String vin = vinData.get(0).toString();
                // A first element of 17 or more characters is accepted as a VIN. The element
                // second from last must then be a Rect, which is drawn in green when the overlay
                // can be locked.
                if (vin.length() >= 17) {
                    Canvas c = rectangleOverlayHolder.lockCanvas();
                    if (c != null) {
                        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(Color.GREEN);
                        paint.setStrokeWidth(3f);
                        // paint.reset() earlier removed the CLEAR xfermode, and the opaque green
                        // restores full alpha after the crosshair fade.
                        c.drawRect((Rect) vinData.get(vinData.size() - 2), paint);
                        c.scale(20, 20);
                        rectangleOverlayHolder.unlockCanvasAndPost(c);
                    }
                    Intent i = new Intent();
                    i.putExtra("vin", vin);
                    // The caller receives the VIN string under the key "vin"; finishing without
                    // setResult, as in onCreate, gives the caller no result.
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
            }
        }
        count++;
    }
}
