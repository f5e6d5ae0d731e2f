package com.vallalor.tti.utils

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat

/**
 * Set default custom typeface for all of application
 * @param context - context used to load the font
 * @param defaultFontToOverride - name of the default Typeface field to override,
 * e.g. MONOSPACE, SANS_SERIF, SERIF
 * @param fontRes - font resource id of the custom typeface
 */
fun overrideDefaultFont(context: Context, defaultFontToOverride: String, fontRes: Int) {
    // Replaces a static Typeface field through reflection; any failure, such as an unknown field
    // name, is swallowed and the platform default stays in place.
    try {
        val customFontTypeface = ResourcesCompat.getFont(context, fontRes)
        val defaultFontTypefaceField = Typeface::class.java.getDeclaredField(defaultFontToOverride)
        defaultFontTypefaceField.isAccessible = true
        defaultFontTypefaceField.set(null, customFontTypeface)
    } catch (e: Exception) {
        "Cannot set font $fontRes instead of $defaultFontToOverride"
    }
}
