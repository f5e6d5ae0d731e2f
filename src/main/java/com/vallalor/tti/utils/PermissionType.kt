/*
 * Pairs each permission group the app requests with the manifest permissions to check and the
 * string resource explaining why; PermissionHelper reads both through the two getters.
 */
package com.vallalor.tti.utils

import android.Manifest
import com.obrenia.phoneworks.R

enum class PermissionType(private val permissions: Array<String>, private val dialogMsgRes: Int) {
    RECORDING(arrayOf(Manifest.permission.RECORD_AUDIO), R.string.record_permission_dialog_msg),
    LOCATION(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), R.string.location_permission_dialog_msg),
    CAMERA(arrayOf(Manifest.permission.CAMERA), R.string.camera_permission_dialog_msg),
    STORAGE(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), R.string.storage_permission_dialog_msg);

    fun getPermissions() = permissions
    fun getDialogMsg() = dialogMsgRes
}
