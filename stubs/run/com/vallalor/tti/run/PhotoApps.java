// Stands in for the phone's camera and gallery apps that the notes screen calls: the camera writes
// a picture to the EXTRA_OUTPUT URI of an ACTION_IMAGE_CAPTURE intent; the gallery keeps a picture
// in the phone's pictures folder and answers ACTION_GET_CONTENT with its URI.
package com.vallalor.tti.run;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class PhotoApps {

    private static Bitmap picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Takes a photo for the capture intent; returns the result the camera app sends back. */
    public static Intent takePhoto(Context context, Intent capture, int color) throws IOException {
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
            picture(color).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return new Intent();
    }

    /** Picks a picture from the gallery for the get-content intent; returns the gallery's answer. */
    public static Intent pickPhoto(Context context, Intent getContent, int color) throws IOException {
        if (!getContent.getType().startsWith("image/")) return null;
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "gallery.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent().setData(Uri.fromFile(file));
    }

    private PhotoApps() {
    }
}
