/*
 * Camera picture callback that restarts the preview and writes the JPEG bytes to a file named by
 * the current time in the app directory. It records that path in savedPath and notifies the
 * listener only when AppUtilities reports that the write succeeded.
 */
package com.vallalor.tti.custom.camera;

import android.content.Context;
import android.hardware.Camera;

import com.vallalor.tti.Disposable;
import com.vallalor.tti.utils.AppUtilities;

import java.io.File;

public class PictureSaver  implements Camera.PictureCallback, Disposable {
    private final Context context;
    private final OnPhotoSavedListener listener;

    public PictureSaver(Context context, OnPhotoSavedListener listener){
        this.context = context;
        this.listener = listener;
    }

    public String savedPath;

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // The camera preview stops after a capture, so it is restarted first; this keeps the
        // camera live while the file is being written.
        camera.startPreview();
        File picturesDir = AppUtilities.getAppDir(context);
        String fileName = System.currentTimeMillis()+"";
        // savedPath is set before the write is attempted, so it holds the latest path even when
        // the write fails.
        this.savedPath = picturesDir.getAbsolutePath()+ File.separator+fileName+".jpeg";
        boolean saved = AppUtilities.writeBytesToFile(data, savedPath);
        if(saved)
            listener.onPhotoSaved(savedPath);
    }

}
