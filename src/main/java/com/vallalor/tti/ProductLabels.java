/*
 * Turns a numeric product type into a label: a known tool type gives its serial prefix when
 * CountryUtil reports a supported country and its model code otherwise, and ToolType.NONE gives an
 * empty string.
 */
package com.vallalor.tti;

import android.content.Context;

import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.regiondata.CountryUtil;

public class ProductLabels {

    public static String getProductLabel(Context context, int productType) {

        final ToolType toolType = ToolType.fromDeviceId(productType);

        if (toolType != ToolType.NONE)
        {
            final boolean isCountrySupported = CountryUtil.isSupportedCountry(context);

            if (isCountrySupported)
            {
                return toolType.getSerialPrefix();
            }
            else
            {
                return toolType.getModelCode();
            }
        }

        return "";
    }
}
