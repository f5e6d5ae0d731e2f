/*
 * Keeps the raw market JSON as one string under "marketResponse" in AppSettings preferences and
 * parses it with MarketParser on every load.
 */
package com.vallalor.tti.market;

import android.content.Context;
import android.text.TextUtils;

import com.vallalor.tti.settings.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketStorage {

    public static MarketResponse loadMarket (Context context) {
        MarketResponse market = new MarketResponse();
        // If the entry is missing, empty or unparsable, the method returns the fresh
        // MarketResponse created above.
        String response = AppSettings.getPrefs(context).getString("marketResponse", "");
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject responseJSON = new JSONObject(response);
                market = MarketParser.parseMarket(responseJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return market;
    }

    public static void saveMarket (Context context, JSONObject marketResponse) {
        // Null is ignored, leaving any earlier stored market data in place.
        if (marketResponse != null) {
            AppSettings.getPrefs(context).edit().putString("marketResponse", marketResponse.toString()).apply();
        }
    }
}
