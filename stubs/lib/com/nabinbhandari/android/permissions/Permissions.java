// Stand-in for com.nabinbhandari.android:permissions (Permissions and its Options), which no
// registry serves.
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.Map;

/**
 * Calls the handler at once when every permission is held; otherwise asks the activity to request
 * them and calls the handler when all were granted. Denial calls nothing.
 */
public class Permissions {

    private static int requests = 0;

    /**
     * The texts of the dialogs: the rationale title, the settings message and the settings title.
     */
    public static class Options {
        String rationaleTitle;
        String settingsMessage;
        String settingsTitle;

        public Options setRationaleDialogTitle(String title) {
            rationaleTitle = title;
            return this;
        }

        public Options setSettingsDialogMessage(String message) {
            settingsMessage = message;
            return this;
        }

        public Options setSettingsDialogTitle(String title) {
            settingsTitle = title;
            return this;
        }
    }

    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionHandler handler) {
        boolean held = true;
        for (String permission : permissions) {
            held &= ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (held) {
            handler.onGranted();
        } else if (context instanceof ComponentActivity) {
            final ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
            ActivityResultLauncher<String[]> request = ((ComponentActivity) context).getActivityResultRegistry().register(
                    "permissions" + requests++, new ActivityResultContracts.RequestMultiplePermissions(),
                    (Map<String, Boolean> result) -> {
                        launcher[0].unregister();
                        if (!result.isEmpty() && !result.containsValue(false)) handler.onGranted();
                    });
            launcher[0] = request;
            request.launch(permissions);
        }
    }
}
