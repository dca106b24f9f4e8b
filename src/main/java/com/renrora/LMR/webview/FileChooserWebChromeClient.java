/*
 * Answers the page's file input with a chooser that offers an image picker plus the camera.
 * onShowFileChooser stores the page's callback and a new file URI for the photo, then starts the
 * chooser for a result. The getters expose these to the activity that receives the result.
 */
package com.renrora.LMR.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.renrora.LMR.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class FileChooserWebChromeClient extends WebChromeClient {

    /**
     * The page's pending callback, replaced by each new chooser request.
     */
    private ValueCallback mUploadMessage;
    /**
     * Request code passed to startActivityForResult, so the activity can match the result to this
     * chooser.
     */
    private int FILECHOOSER_RESULTCODE = 1;
    private ArrayList<Uri> fileUriList;
    private File file;
    private Uri imageUri;
    private MainActivity parent;

    public FileChooserWebChromeClient(MainActivity parent)
    {
        this.parent = parent;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
    {
        try
        {
            mUploadMessage = filePathCallback;
            // The name comes from the current time in milliseconds, so each request gets a new
            // name. Only the URI is made here, for the camera to write the photo to.
            String fileName = "IMG_" + Calendar.getInstance().getTimeInMillis() + ".jpg";
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EPOD Damages");
            if (!folder.exists())
                folder.mkdir();

            file = new File(folder + File.separator + fileName);
            imageUri = Uri.fromFile(file);

            // Camera
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            // File
            final Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            fileIntent.setType("image/*");

            final Intent actualIntent = Intent.createChooser(fileIntent, "File Chooser");
            // The camera intent is added as an extra choice beside the picker apps.
            actualIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { captureIntent });
            fileUriList = actualIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            parent.startActivityForResult(actualIntent, FILECHOOSER_RESULTCODE);
            // Returning true tells the WebView that the callback will be answered. Any exception
            // returns false, so the WebView does not wait for it.
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public ValueCallback getmUploadMessage() { return mUploadMessage; }
    public Uri getImageUri() { return imageUri; }
    public ArrayList<Uri> getUriList() { return fileUriList; }
}
