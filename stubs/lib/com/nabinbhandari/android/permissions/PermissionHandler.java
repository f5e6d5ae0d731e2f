// Stand-in for com.nabinbhandari.android:permissions (PermissionHandler), which no registry serves.
package com.nabinbhandari.android.permissions;

/**
 * Told by Permissions.check once the permissions asked for are held.
 */
public abstract class PermissionHandler {

    public abstract void onGranted();
}
