package com.vallalor.tti.regiondata

import android.content.Context
import android.telephony.TelephonyManager
import com.vallalor.tti.settings.AppSettings
import com.obrenia.phoneworks.R
import java.util.Locale

object CountryUtil {

    /**
     * Language codes in the same order as languageNames, so index i in one list matches index i in
     * the other; the two lists must be edited together.
     */
    @JvmField
    val languageCodes = mutableListOf(
        "CZ",   //Czech
        "DE",   //German
        "DK",   //Danish
        "EE",   //Estonian
        "EN",   //English
        "ES",   //Spanish
        "FI",   //Finnish
        "FR",   //French
        "GR",   //Greek
        "HR",   //Croatian
        "HU",   //Hungarian
        "IT",   //Italian
        "LT",   //Lithuanian
        "LV",   //Latvian
        "NL",   //Dutch
        "NO",   //Norwegian
        "PL",   //Polish
        "PT",   //Portuguese
        "RO",   //Romanian
        "RU",   //Russian
        "SI",   //Slovenian
        "SK",   //Slovak
        "SV",   //Swedish
        "TR"    //Turkish
    )

    /**
     * Display names that line up by index with languageCodes.
     */
    @JvmField
    val languageNames = mutableListOf(
        "Czech",
        "German",
        "Danish",
        "Estonian",
        "English",
        "Spanish",
        "Finnish",
        "French",
        "Greek",
        "Croatian",
        "Hungarian",
        "Italian",
        "Lithuanian",
        "Latvian",
        "Dutch",
        "Norwegian",
        "Polish",
        "Portuguese",
        "Romanian",
        "Russian",
        "Slovenian",
        "Slovak",
        "Swedish",
        "Turkish"
    )

    /**
     * Resolution order: a code stored by the user wins, then the SIM or locale code, then the us
     * string resource when the code is not a CountryCode entry.
     */
    @JvmStatic
    fun getCountryCode(context: Context): String {
        val userCountryCode = getUserCountryCode(context)
        // An empty stored value means the user never chose, so detection runs.
        if (!userCountryCode.isEmpty()) {
            return userCountryCode
        }
        // The list names the United Kingdom "UK" and Greece "EL", where SIM and locale say "GB" and "GR".
        val countryCode = when (val code = getSimCountryCode(context)) { "GB" -> "UK"; "GR" -> "EL"; else -> code }
        var supportedCodes = getSupportedCountryCodes()
        var finalCode = countryCode
        if (!supportedCodes.contains(countryCode)) {
            finalCode = context.getString(R.string.country_code_us)
        }
        return finalCode
    }

    @JvmStatic
    fun getSimCountryCode(context: Context): String {
        // Try to get country code from telephony provider first
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Kotlin sees this platform getter as nullable; null or an empty string (no SIM) asks the
        // locale.
        var code = tm.simCountryIso
        if (code.isNullOrEmpty()) {
            // If telephonyManager.getSimCountryIso() is foobar, ask the default locale
            code = Locale.getDefault().country
        }
        // Uppercased with a fixed locale so Turkish-style case rules cannot change the letters
        // before matching against the upper-case enum codes.
        return code!!.toUpperCase(Locale.ENGLISH)
    }

    @JvmStatic
    fun getSupportedCountryCodes(): List<String> {
        return CountryCode.getCodes()
    }

    @JvmStatic
    fun getSupportedCountryNames(): List<String> {
        return CountryCode.getCountryNames()
    }

    @JvmStatic
    fun getUserCountryCode(context: Context): String {
        return AppSettings.getPrefs(context).getString(KEY_COUNTRY_CODE, "") ?: ""
    }

    /**
     * True when the resolved code is in CountryCode, including a user-stored code, which is
     * returned without validation.
     */
    @JvmStatic
    fun isSupportedCountry(context: Context): Boolean {
        val code = getCountryCode(context)
        val supportedCodes = CountryUtil.getSupportedCountryCodes()
        return supportedCodes.contains(code)
    }

    /**
     * The name of the resolved country from CountryCode, or the code itself for a country not
     * listed there.
     */
    @JvmStatic
    fun getCountry(context: Context): String {
        val code = getCountryCode(context)
        val index = getSupportedCountryCodes().indexOf(code)
        return if (index < 0) code else getSupportedCountryNames()[index]
    }

    /**
     * The supported countries are the restricted region.
     */
    @JvmStatic
    fun isRestrictedRegion(context: Context): Boolean {
        return isSupportedCountry(context)
    }

    @JvmStatic
    fun setUserCountryCode(context: Context, code: String?) {
        AppSettings.getPrefs(context).edit().putString(KEY_COUNTRY_CODE, code).apply()
    }

    /**
     * Uses the UI language, not the country, so "es" becomes "ES"; languages outside
     * languageCodes fall back to "EN".
     */
    fun getLanguageCountryCode(context: Context): String {
        val configuration = context.resources.configuration
        val languageCountryCode: String = configuration.locale.language
            .toUpperCase(Locale.ENGLISH)
        if (languageCodes.contains(languageCountryCode)) {
            return languageCountryCode
        } else {
            return "EN"
        }
    }

    private const val KEY_COUNTRY_CODE: String = "userCountryCode"

    /**
     * The declaration order of entries sets the order of getCodes() and getCountryNames(), so both
     * lists match by index.
     */
    enum class CountryCode(private val code: String, private val countryName: String) {
        BE("BE", "Belgium"),
        EL("EL", "Greece"),
        LT("LT", "Lithuania"),
        PT("PT", "Portugal"),
        BG("BG", "Bulgaria"),
        ES("ES", "Spain"),
        LU("LU", "Luxembourg"),
        RO("RO", "Romania"),
        CZ("CZ", "Czechia"),
        FR("FR", "France"),
        HU("HU", "Hungary"),
        SI("SI", "Slovenia"),
        DK("DK", "Denmark"),
        HR("HR", "Croatia"),
        MT("MT", "Malta"),
        SK("SK", "Slovakia"),
        DE("DE", "Germany"),
        IT("IT", "Italy"),
        NL("NL", "Netherlands"),
        FI("FI", "Finland"),
        EE("EE", "Estonia"),
        CY("CY", "Cyprus"),
        AT("AT", "Austria"),
        SE("SE", "Sweden"),
        IE("IE", "Ireland"),
        LV("LV", "Latvia"),
        PL("PL", "Poland"),
        // Non-EU countries
        UK("UK", "United Kingdom"),
        CH("CH", "Switzerland"),
        NO("NO", "Norway"),
        IS("IS", "Iceland"),
        LI("LI", "Liechtenstein");

        companion object {

            fun getCodes(): List<String> {
                return values().map { it.code }
            }

            fun getCountryNames(): List<String> {
                return values().map { it.countryName }
            }
        }
    }
}
