/*
 * Converts a stored account JSON response into UserData, with one ProductRegistration for each
 * entry of product_registrations. parseProductType derives each registration's product type from
 * its serial number. It keeps only the digits and maps a fixed set of model numbers to ToolType
 * device ids.
 */
package com.vallalor.tti.accountdata;

import java.util.ArrayList;
import java.util.List;

import com.vallalor.tti.audio.ToolType;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserResponseParser {

    // Maps the digits of the given value to a tool type id, or -1 when none matches.
    public static int parseProductType (String serialNumber) {
        // Length is checked before stripping, so "X1000" passes while "10" gives -1 without
        // parsing.
        if (serialNumber.length() > 2) {
            // Every non-digit is stripped first, so "LDM-1000" gives 1000. No digits at all, or too
            // many for an int, give -1.
            int id;
            try {
                id = Integer.parseInt(serialNumber.replaceAll("[^0-9]", ""));
            } catch (NumberFormatException e) {
                return -1;
            }
            // Only exact numbers match: "LDM-1000-2" strips to 10002 and falls through to -1.
            if (id == 1000) {
                return ToolType.LDM.getDeviceId();
            } else if (id == 1500) {
                return ToolType.LASER_POINTER.getDeviceId();
            } else if (id == 1600) {
                return ToolType.LASER_LEVEL.getDeviceId();
            } else if (id == 2000) {
                return ToolType.IR_THERMOMETER.getDeviceId();
            } else if (id == 3000) {
                return ToolType.MOISTURE_METER.getDeviceId();
            } else if (id == 5000) {
                return ToolType.INSPECTION_SCOPE.getDeviceId();
            } else if (id == 5500) {
                return ToolType.STUD_FINDER.getDeviceId();
            } else if (id == 8000) {
                return ToolType.HEAD_PHONES.getDeviceId();
            }
        }
        return -1;
    }

    protected static UserData parseUser (JSONObject object) {
        UserData userData = new UserData();
        // optString yields an empty string for missing keys, so these fields hold "" rather than
        // null when a key is absent.
        userData.setToken(object.optString("token"));
        userData.setUserId(object.optString("user_id"));
        userData.setPassword(object.optString("password"));

        if (object.has("customer")) {
            userData.setEmail(object.optJSONObject("customer").optString("email"));
        }

        // The list is attached before filling, so products is an empty list, not null, when
        // product_registrations is absent.
        List<ProductRegistration> products = new ArrayList<>();
        userData.setProducts(products);
        if (object.has("product_registrations")) {
            JSONArray prArr = object.optJSONArray("product_registrations");
            for (int i = 0; i < prArr.length(); i++) {
                JSONObject prJSON = prArr.optJSONObject(i);
                ProductRegistration product = new ProductRegistration();
                product.setId(prJSON.optString("_id"));
                product.setProductId(prJSON.optString("product_id"));
                product.setToken(prJSON.optString("token"));
                product.setUserId(prJSON.optString("user_id"));
                product.setToolUse(prJSON.optString("tool_use"));
                product.setPurchasedAt(prJSON.optString("purchased_at"));
                product.setSerialNumber(prJSON.optString("serial_number"));
                product.setCountry(prJSON.optString("country"));
                // The type is derived from the serial number just stored; unmatched serials give
                // -1.
                product.setProductType(parseProductType(product.getSerialNumber()));
                products.add(product);
            }
        }
        return userData;
    }

}
