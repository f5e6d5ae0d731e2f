/*
 * Shows a live preview from the legacy Camera API on this surface. The surface callbacks drive the
 * lifecycle: creation opens the camera, a size or format change starts the preview, and
 * destruction releases it. setPreviewEnabled gates all of this. openCamera returns early while
 * preview is disabled or the CAMERA permission is missing, and disabling releases the camera at
 * once.
 */
package com.vallalor.tti.custom.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.Camera
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.core.content.ContextCompat
import com.obrenia.phoneworks.R

class CameraView : SurfaceView, SurfaceHolder.Callback {
    private var camera: Camera? = null
    private var previewEnabled = false
    private var holder: SurfaceHolder? = null

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initHolder(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initHolder(context)
    }

    private fun initHolder(context: Context) {
        holder = getHolder()
        holder?.addCallback(this)
    }

    /**
     * Any open camera is released before reopening, so repeated surface callbacks never hold two
     * instances; errors are only printed.
     */
    private fun openCamera() {
        try {
            if (!previewEnabled) {
                return
            }

            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            releaseCamera()
            camera = Camera.open()
            val mConfig = getResources().configuration
            // The preview is turned 90 degrees only in portrait; landscape keeps the camera's
            // default orientation.
            if (mConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                camera?.setDisplayOrientation(90)
            }
            camera?.setPreviewDisplay(holder)
        } catch (e: Exception) {
            getResources().getString(R.string.app_name)
            e.printStackTrace()
        }
    }

    fun releaseCamera() {
        if (camera == null) {
            return
        }
        camera!!.stopPreview()
        camera!!.release()
        camera = null
    }

    fun setPreviewEnabled(previewEnabled: Boolean) {
        this.previewEnabled = previewEnabled
        if (previewEnabled) {
            // An already open camera is left as is, so enabling twice does not restart the
            // preview.
            if (camera == null) {
                openCamera()
                camera?.startPreview()
            }
        } else {
            releaseCamera()
        }
    }

    fun takePicture(pictureSaver: PictureSaver?) {
        // pictureSaver is passed as the third callback, so it receives the JPEG data; with no open
        // camera the call does nothing.
        camera?.takePicture(null, null, pictureSaver)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        camera?.startPreview()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        openCamera()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        releaseCamera()
    }
}
