/*
 * Keeps the raw account JSON as one string under "userResponse" in AppSettings preferences and
 * rebuilds UserData from it on each load. loadUser reparses the stored text on every call.
 * findProduct searches that fresh result for a registration of the given type.
 */
package com.vallalor.tti.accountdata;

import android.content.Context;
import android.text.TextUtils;

import com.vallalor.tti.settings.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStorage {

    public static ProductRegistration findProduct (Context context, int productType) {
        UserData userData = loadUser(context);
        for (ProductRegistration productRegistration : userData.getProducts()) {
            // The first match wins, and passing -1 returns a registration whose serial was not
            // recognised.
            if (productRegistration.getProductType() == productType) {
                return productRegistration;
            }
        }
        return null;
    }

    public static UserData loadUser (Context context) {
        UserData user = new UserData();
        // A missing or empty entry, or text that fails to parse, leaves the empty UserData created
        // above.
        String response = AppSettings.getPrefs(context).getString("userResponse", "");
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject responseJSON = new JSONObject(response);
                user = UserResponseParser.parseUser(responseJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return user;
    }

    public static void saveUser (Context context, JSONObject userResponse) {
        // A null response leaves the earlier stored entry untouched; apply() writes without
        // waiting for disk.
        if (userResponse != null) {
            AppSettings.getPrefs(context).edit().putString("userResponse", userResponse.toString()).apply();
        }
    }

}
