/*
 * Wraps a permissions library for the groups in PermissionType. requestPermission asks for them,
 * using the type's dialog message as rationale and settings text under a shared warning title.
 * hasPermissions only checks the current grants and never prompts; MediaSaver uses it before
 * writing to external storage.
 */
package com.vallalor.tti.utils

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions
import com.obrenia.phoneworks.R

/**
 * The success callback runs only when every permission is granted; denial does nothing here. The
 * Options setters receive the title and message strings.
 */
object PermissionHelper {
@JvmStatic
fun requestPermission(context: Context, accessType: PermissionType,
                      successCallback: () -> Unit) {
    // The same message string serves as both the rationale and the settings dialog text.
    val permissions = accessType.getPermissions()
    val message = context.getString(accessType.getDialogMsg())
    val title = context.getString(R.string.permission_warning)
    val options = Permissions.Options()
    options.setRationaleDialogTitle(title)
    options.setSettingsDialogMessage(message)
    options.setSettingsDialogTitle(title)
    Permissions.check(context, permissions, message, options,
            object : PermissionHandler() {

                override fun onGranted() {
                    successCallback()
                }

            })
}

@JvmStatic
fun hasPermissions(context: Context, accessType: PermissionType) =
        accessType.getPermissions().all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
}
