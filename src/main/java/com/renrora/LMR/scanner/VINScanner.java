/*
 * Decodes one Camera1 NV21 preview frame into a barcode result with ZXing. Each call reads the
 * preview size from the scanner activity, so the frame's layout must match the camera's current
 * preview size. One MultiFormatReader with the TRY_HARDER hint serves every call and is reset
 * after each decode.
 */
package com.renrora.LMR.scanner;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.renrora.LMR.camera1.Camera1ScannerActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Decodes a barcode from a Camera1 NV21 preview frame of the scanner activity.
 */
public class VINScanner {

    private Camera1ScannerActivity activity;
    private MultiFormatReader reader = new MultiFormatReader();

    public VINScanner(Context context) {
        // The cast means that only a Camera1ScannerActivity can be passed as the context.
        activity = (Camera1ScannerActivity) context;
        reader.setHints(Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
    }

    /**
     * Returns [text, Rect around the result points, BarcodeFormat], or null when the frame holds
     * no barcode.
     */
    public List<Object> getDataFromBarcodeByteArray(byte[] data) {
        Camera.Size size = activity.getCameraParams().getPreviewSize();
        // Only the leading width×height luminance bytes are read, over the whole frame without
        // mirroring, so 640×480 uses 307200 of the frame's 460800 bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Rect bounds = null;
            // The Rect starts with no size at the first point and grows to cover each later one,
            // and stays null when the result has no points.
            for (ResultPoint point : result.getResultPoints()) {
                if (bounds == null) {
                    bounds = new Rect((int) point.getX(), (int) point.getY(), (int) point.getX(), (int) point.getY());
                }
                bounds.union((int) point.getX(), (int) point.getY());
            }
            return Arrays.asList(result.getText(), bounds, result.getBarcodeFormat());
        } catch (NotFoundException e) {
            return null;
        } finally {
            // Runs after success and after NotFoundException alike, so each frame starts from a
            // clean decoder state.
            reader.reset();
        }
    }
}
