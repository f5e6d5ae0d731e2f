/*
 * Static helpers for formatting times, reading EditText content and checking connectivity.
 */
package app.account.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	@SuppressLint("SimpleDateFormat")
	public static String currentTimestamp() {
		// Day, month and year, then 12-hour time with an AM/PM marker, using the default locale
		// and time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa");

		return dateFormat.format(new Date());
	}

    @SuppressLint("DefaultLocale")
    public static String formatDuration(int durationMs) {
        // Hours are dropped: 125000 ms gives 2 min 5 s, "02:05", and 3725000 ms also gives
        // "02:05".
        long duration = durationMs;
        int seconds = (int) ((duration / 1000) % 60);
        int minutes = (int) ((duration / (1000 * 60)) % 60);

        return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
    }

	/**
	 * The text is trimmed, so isTextNotEmpty treats a field of spaces as empty.
	 */
	public static String getText(EditText editText) {
		return editText.getText().toString().trim();
	}

	public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = (cm != null) ? cm.getActiveNetworkInfo() : null;

        // A null ConnectivityManager or no active network returns false, and so does a network
        // that is only connecting.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting() && networkInfo != null && networkInfo.isConnected()) {
            // Mobile and Wi-Fi networks must be fully connected; other network types count as available.
            if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE || networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                return networkInfo.getState() == NetworkInfo.State.CONNECTED && networkInfo.getState() != NetworkInfo.State.CONNECTING;
            }
            return true;
        }
        return false;
    }

	public static boolean isTextNotEmpty(EditText editText) {
		return isNotBlank(getText(editText));
	}

    public static boolean isNotBlank(String value) {

        // Null, empty and whitespace-only strings count as blank.
        return value != null && value.trim().length() > 0;
    }
}
