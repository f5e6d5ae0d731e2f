/*
 * Callback interface that receives the absolute path of a photo file once it has been written.
 */
package com.vallalor.tti.custom.camera;

public interface OnPhotoSavedListener {
    void onPhotoSaved(String path);
}
