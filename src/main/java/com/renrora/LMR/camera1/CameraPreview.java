package com.renrora.LMR.camera1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;

/**
 * A basic Camera preview class
 */

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private String TAG = "Camera Preview";
    private Context parent;

    /**
     * The context must be a Camera1ScannerActivity, because surfaceChanged casts it to register
     * the preview callback.
     */
    public CameraPreview(Context context, Camera camera) {
        super(context);
        parent = context;
        mCamera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            // Starts the preview without a preview callback. Frames reach the scanner only after
            // surfaceChanged registers it.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the preview on the dead surface. surfaceCreated and surfaceChanged start it and
        // register the callback again when the surface comes back. A camera that the activity has
        // already released is only logged.
        try {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        if (mHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            // The preview is stopped before changing orientation. A failure here, such as a
            // preview that was never started, is only logged.
            mCamera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Camera.Parameters p = mCamera.getParameters();

        // Only rotations 0 and 270 change the display orientation.
        Display display = ((WindowManager) parent.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // ROTATION_90 and ROTATION_180 keep whatever orientation was last set, which starts at 0
        // from the activity.
        if (display.getRotation() == Surface.ROTATION_0) {
            mCamera.setDisplayOrientation(90);
        }

        if (display.getRotation() == Surface.ROTATION_90) {
        }

        if (display.getRotation() == Surface.ROTATION_180) {
        }

        if (display.getRotation() == Surface.ROTATION_270) {
            mCamera.setDisplayOrientation(180);
        }

        // start preview with new settings
        mCamera.setParameters(p);
        try {
            mCamera.setPreviewDisplay(mHolder);
            // Registered again on every surface change, since the preview is restarted each time.
            mCamera.setPreviewCallback((Camera1ScannerActivity) parent);
            mCamera.startPreview();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawScannerOverlay(SurfaceHolder holder) {
        Canvas c = holder.lockCanvas();
        if (c == null)
            return;
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        c.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(3f);
        Rect rect = new Rect(holder.getSurfaceFrame().left + (int) (holder.getSurfaceFrame().right * 0.15), holder.getSurfaceFrame().top + (int) (holder.getSurfaceFrame().bottom * 0.15), holder.getSurfaceFrame().right - (int) (holder.getSurfaceFrame().right * 0.15), holder.getSurfaceFrame().bottom - (int) (holder.getSurfaceFrame().bottom * 0.15));
        c.drawRect(rect, paint);
        c.scale(20, 20);
        holder.unlockCanvasAndPost(c);
    }
}
