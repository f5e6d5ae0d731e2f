/*
 * Keeps the app's user settings as key-value pairs in one private SharedPreferences file and reads
 * and writes each value under a fixed string key, with no state of its own. Many settings have a
 * shared key plus per-tool keys ending in a suffix (LP, LL, HP, IS, MM, IR, ST, LDM). The shared
 * setter writes its own key and then calls each per-tool setter, so changing the shared value
 * overwrites the per-tool choices, while a per-tool setter touches only its own key. Getters
 * return a default when a key is absent, and some defaults depend on
 * CountryUtil.isSupportedCountry. Writes go through apply(), which updates the in-memory
 * preferences at once and saves to disk in the background.
 */
package com.vallalor.tti.settings

import android.content.Context
import android.content.SharedPreferences
import com.vallalor.tti.audio.ToolType
import com.vallalor.tti.regiondata.CountryUtil
import com.vallalor.tti.utils.PermissionHelper
import com.vallalor.tti.utils.PermissionType
import com.vallalor.tti.utils.PreferenceStore
import com.obrenia.phoneworks.R

/**
 * Holds no fields, so every call reads the current preference file again, and values changed
 * elsewhere in the process are seen on the next call.
 */
object AppSettings {

    /**
     * Stored as the boolean "unitOfMeasure" (or "unitOfMeasureLDM"), where true means IMPERIAL and
     * false means METRIC.
     */
    enum class UnitOfMeasure {
        METRIC,
        IMPERIAL
    }

    /**
     * Stored as the boolean "temperatureType" (or "temperatureTypeIR"), where true means CELSIUS
     * and false means FAHRENHEIT, the opposite polarity to the unit flag.
     */
    enum class TemperatureType {
        FAHRENHEIT,
        CELSIUS
    }

    /**
     * Stored as the booleans "isBasicMode" and "isBasicMode" plus a suffix, where true means
     * BASIC; a missing key reads as FULL_FEATURE.
     */
    enum class OperatingMode {
        BASIC,
        FULL_FEATURE
    }

    @JvmStatic
    fun getPrefs(context: Context): SharedPreferences {
        // The file name comes from the object's simple class name, so renaming AppSettings would
        // point every call at a new, empty file and lose the values already saved.
        return context.getSharedPreferences(AppSettings::class.java.simpleName, Context.MODE_PRIVATE)
    }

    /**
     * A general writer with no check on the key, used by the photo-album setters and open to
     * callers for any other boolean key.
     */
    fun setBooleanPref(context: Context, prefKey: String, value: Boolean) {
        val prefs = getPrefs(context)
        prefs.edit().putBoolean(prefKey, value).apply()
    }

    // Enabled only if the preference is set and storage permission is granted
    private fun isStoragePrefEnabled(context: Context, prefKey: String): Boolean {
        val prefs = getPrefs(context)
        // A missing key reads as false, and && then skips the permission check. A stored true is
        // left in place when permission is missing, so the method returns true again once
        // permission is granted.
        val prefEnabled = prefs.getBoolean(prefKey, false)
        return prefEnabled && PermissionHelper.hasPermissions(context, PermissionType.STORAGE)
    }

    @JvmStatic
    fun getUnitOfMeasure(context: Context): UnitOfMeasure {
        val isSupportedCountry = CountryUtil.isSupportedCountry(context)
        // With no stored value, the default is the inverse of the country check: a supported
        // country gives false, so METRIC, and an unsupported one gives true, so IMPERIAL.
        return if (getPrefs(context).getBoolean("unitOfMeasure", !isSupportedCountry)) UnitOfMeasure.IMPERIAL else UnitOfMeasure.METRIC
    }

    @JvmStatic
    fun setUnitOfMeasure(context: Context, unitOfMeasure: UnitOfMeasure?) {
        // A null argument writes nothing here, and setUnitOfMeasureLDM ignores null as well, so a
        // null call leaves both keys unchanged.
        if (unitOfMeasure != null)
            when (unitOfMeasure) {
                UnitOfMeasure.IMPERIAL -> getPrefs(context).edit().putBoolean("unitOfMeasure", true).apply()
                UnitOfMeasure.METRIC -> getPrefs(context).edit().putBoolean("unitOfMeasure", false).apply()
            }
        // Mirrors the chosen unit into the LDM key, so the LDM-specific unit follows every change
        // to the shared unit.
        setUnitOfMeasureLDM(context, unitOfMeasure)
    }

    fun addModuleAccessed(context: Context, moduleId: Int) {
        // Copy, since the set returned by SharedPreferences must not be modified
        val accessedModules = HashSet(getModulesAccessed(context))
        // Ids are stored as decimal strings, and adding an id already in the set leaves the set as
        // it was.
        accessedModules.add(moduleId.toString())
        getPrefs(context).edit().putStringSet("MODULES_ACCESSED", accessedModules).apply()
    }

    fun getModulesAccessed(context: Context): MutableSet<String> {
        // Returns an empty set when the key is absent. Otherwise it returns the set held by
        // SharedPreferences, which is why addModuleAccessed copies it before adding.
        return getPrefs(context).getStringSet("MODULES_ACCESSED", HashSet<String>()) ?: HashSet()
    }

    @JvmStatic
    fun getMode(context: Context): OperatingMode {
        // Reads only the shared key; the per-tool getters below read their own keys.
        val isBasicMode = getPrefs(context).getBoolean("isBasicMode", false)
        return if (isBasicMode) OperatingMode.BASIC else OperatingMode.FULL_FEATURE
    }

    /**
     * Each per-tool getter reads only its own key with the same false default. A tool key never
     * written therefore reads FULL_FEATURE even when the shared mode is BASIC, until setMode or
     * that tool's setter writes it.
     */
    @JvmStatic
    fun getModeLP(context: Context): OperatingMode {
        val isBasicMode = getPrefs(context).getBoolean("isBasicModeLP", false)
        return if (isBasicMode) OperatingMode.BASIC else OperatingMode.FULL_FEATURE
    }

    @JvmStatic
    fun getModeLL(context: Context): OperatingMode {
        val isBasicMode = getPrefs(context).getBoolean("isBasicModeLL", false)
        return if (isBasicMode) OperatingMode.BASIC else OperatingMode.FULL_FEATURE
    }

    @JvmStatic
    fun getModeHP(context: Context): OperatingMode {
        val isBasicMode = getPrefs(context).getBoolean("isBasicModeHP", false)
        return if (isBasicMode) OperatingMode.BASIC else OperatingMode.FULL_FEATURE
    }

    @JvmStatic
    fun getModeIS(context: Context): OperatingMode {
        val isBasicMode = getPrefs(context).getBoolean("isBasicModeIS", false)
        return if (isBasicMode) OperatingMode.BASIC else OperatingMode.FULL_FEATURE
    }

    @JvmStatic
    fun getModeMM(context: Context): OperatingMode {
        val isBasicMode = getPrefs(context).getBoolean("isBasicModeMM", false)
        return if (isBasicMode) OperatingMode.BASIC else OperatingMode.FULL_FEATURE
    }

    @JvmStatic
    fun getModeIR(context: Context): OperatingMode {
        val isBasicMode = getPrefs(context).getBoolean("isBasicModeIR", false)
        return if (isBasicMode) OperatingMode.BASIC else OperatingMode.FULL_FEATURE
    }

    @JvmStatic
    fun getModeST(context: Context): OperatingMode {
        val isBasicMode = getPrefs(context).getBoolean("isBasicModeST", false)
        return if (isBasicMode) OperatingMode.BASIC else OperatingMode.FULL_FEATURE
    }

    @JvmStatic
    fun getModeLDM(context: Context): OperatingMode {
        val isBasicMode = getPrefs(context).getBoolean("isBasicModeLDM", false)
        return if (isBasicMode) OperatingMode.BASIC else OperatingMode.FULL_FEATURE
    }

    @JvmStatic
    fun setMode(context: Context, operatingMode: OperatingMode) {
        // Writes the shared key and then all eight per-tool keys, each in its own edit and apply,
        // so any per-tool mode chosen earlier is replaced by this one.
        getPrefs(context).edit().putBoolean("isBasicMode", operatingMode == OperatingMode.BASIC).apply()
        setModeLP(context, operatingMode)
        setModeLL(context, operatingMode)
        setModeHP(context, operatingMode)
        setModeMM(context, operatingMode)
        setModeIS(context, operatingMode)
        setModeIR(context, operatingMode)
        setModeST(context, operatingMode)
        setModeLDM(context, operatingMode)
    }

    @JvmStatic
    fun setModeLP(context: Context, operatingMode: OperatingMode) {
        getPrefs(context).edit().putBoolean("isBasicModeLP", operatingMode == OperatingMode.BASIC).apply()
    }

    @JvmStatic
    fun setModeLL(context: Context, operatingMode: OperatingMode) {
        getPrefs(context).edit().putBoolean("isBasicModeLL", operatingMode == OperatingMode.BASIC).apply()
    }

    @JvmStatic
    fun setModeHP(context: Context, operatingMode: OperatingMode) {
        getPrefs(context).edit().putBoolean("isBasicModeHP", operatingMode == OperatingMode.BASIC).apply()
    }

    @JvmStatic
    fun setModeIS(context: Context, operatingMode: OperatingMode) {
        getPrefs(context).edit().putBoolean("isBasicModeIS", operatingMode == OperatingMode.BASIC).apply()
    }

    @JvmStatic
    fun setModeMM(context: Context, operatingMode: OperatingMode) {
        getPrefs(context).edit().putBoolean("isBasicModeMM", operatingMode == OperatingMode.BASIC).apply()
    }

    @JvmStatic
    fun setModeIR(context: Context, operatingMode: OperatingMode) {
        getPrefs(context).edit().putBoolean("isBasicModeIR", operatingMode == OperatingMode.BASIC).apply()
    }

    @JvmStatic
    fun setModeST(context: Context, operatingMode: OperatingMode) {
        getPrefs(context).edit().putBoolean("isBasicModeST", operatingMode == OperatingMode.BASIC).apply()
    }

    @JvmStatic
    fun setModeLDM(context: Context, operatingMode: OperatingMode) {
        getPrefs(context).edit().putBoolean("isBasicModeLDM", operatingMode == OperatingMode.BASIC).apply()
    }

    @JvmStatic
    fun setSaveToPhotoAlbum(context: Context, value: Boolean) {
        // Copies the value to five tool keys (IR, IS, LDM, MM, LL); no photo-album keys exist for
        // LP, HP or ST.
        getPrefs(context).edit().putBoolean("saveToPhotoAlbum", value).apply()
        setSaveToPhotoAlbumIR(context, value)
        setSaveToPhotoAlbumIS(context, value)
        setSaveToPhotoAlbumLDM(context, value)
        setSaveToPhotoAlbumMM(context, value)
        setSaveToPhotoAlbumLL(context, value)
    }

    @JvmStatic
    fun setSaveToPhotoAlbumLL(context: Context, value: Boolean) {
        setBooleanPref(context, "saveToPhotoAlbumLL", value)
    }

    @JvmStatic
    fun setSaveToPhotoAlbumIS(context: Context, value: Boolean) {
        setBooleanPref(context, "saveToPhotoAlbumIS", value)
    }

    @JvmStatic
    fun setSaveToPhotoAlbumMM(context: Context, value: Boolean) {
        setBooleanPref(context, "saveToPhotoAlbumMM", value)
    }

    @JvmStatic
    fun setSaveToPhotoAlbumIR(context: Context, value: Boolean) {
        setBooleanPref(context, "saveToPhotoAlbumIR", value)
    }

    @JvmStatic
    fun setSaveToPhotoAlbumLDM(context: Context, value: Boolean) {
        setBooleanPref(context, "saveToPhotoAlbumLDM", value)
    }

    @JvmStatic
    fun isSaveToPhotoAlbum(context: Context): Boolean {
        // Every photo-album getter goes through isStoragePrefEnabled, so each one returns false
        // when the storage permission is missing, whatever was stored.
        return isStoragePrefEnabled(context, "saveToPhotoAlbum")
    }

    @JvmStatic
    fun isSaveToPhotoAlbumIS(context: Context): Boolean {
        return isStoragePrefEnabled(context, "saveToPhotoAlbumIS")
    }

    @JvmStatic
    fun isSaveToPhotoAlbumMM(context: Context): Boolean {
        return isStoragePrefEnabled(context, "saveToPhotoAlbumMM")
    }

    @JvmStatic
    fun isSaveToPhotoAlbumIR(context: Context): Boolean {
        return isStoragePrefEnabled(context, "saveToPhotoAlbumIR")
    }

    @JvmStatic
    fun isSaveToPhotoAlbumLDM(context: Context): Boolean {
        return isStoragePrefEnabled(context, "saveToPhotoAlbumLDM")
    }

    @JvmStatic
    fun isSaveToPhotoAlbumLL(context: Context): Boolean {
        return isStoragePrefEnabled(context, "saveToPhotoAlbumLL")
    }

    @JvmStatic
    fun setTutorial(context: Context, value: Boolean) {
        // After the shared flag, writes one key per ToolType value, built as "tutorial" followed
        // by that type's getDeviceId(). Tool types that return the same id therefore share one
        // key.
        getPrefs(context).edit().putBoolean("tutorial", value).apply()
        for (tool in ToolType.values()) {
            setDeviceTutorial(context, tool, value)
        }
    }

    @JvmStatic
    fun setDeviceTutorial(context: Context, toolType: ToolType, value: Boolean) {
        getPrefs(context).edit().putBoolean("tutorial" + toolType.getDeviceId(), value).apply()
    }

    @JvmStatic
    fun isTutorial(context: Context): Boolean {
        // Defaults to true, so the tutorial counts as on until it is explicitly set to false.
        return getPrefs(context).getBoolean("tutorial", true)
    }

    @JvmStatic
    fun isDeviceTutorial(context: Context, toolType: ToolType): Boolean {
        // Reads the per-tool key with its own true default and does not consult the shared
        // "tutorial" key.
        return getPrefs(context).getBoolean("tutorial" + toolType.getDeviceId(), true)
    }

    @JvmStatic
    fun setTemperatureRange(context: Context, temperatureRange: Boolean) {
        getPrefs(context).edit().putBoolean("temperature_range", temperatureRange).apply()
    }

    @JvmStatic
    fun isTemperatureRange(context: Context): Boolean {
        // Defaults to false when never set.
        return getPrefs(context).getBoolean("temperature_range", false)
    }

    @JvmStatic
    fun getTemperatureRangeMaxValue(context: Context): Int {
        // Returns the stored maximum, or 380 if none was stored.
        return getPrefs(context).getInt("temperature_range_max_value", 380)
    }

    @JvmStatic
    fun setTemperatureRangeMaxValue(context: Context, temperatureRangeMaxValue: Int) {
        getPrefs(context).edit().putInt("temperature_range_max_value", temperatureRangeMaxValue).apply()
    }

    @JvmStatic
    fun getTemperatureRangeMinValue(context: Context): Int {
        // Returns the stored minimum, or -32 if none was stored. Min and max are stored
        // independently, and nothing here keeps the minimum below the maximum.
        return getPrefs(context).getInt("temperature_range_min_value", -32)
    }

    @JvmStatic
    fun setTemperatureRangeMinValue(context: Context, temperatureRangeMinValue: Int) {
        getPrefs(context).edit().putInt("temperature_range_min_value", temperatureRangeMinValue).apply()
    }

    @JvmStatic
    fun isHideProjectName(context: Context): Boolean {
        // The shared flag and each per-tool flag default to false and are read independently of
        // one another.
        return getPrefs(context).getBoolean("hideProjectName", false)
    }

    @JvmStatic
    fun isHideProjectNameLL(context: Context): Boolean {
        return getPrefs(context).getBoolean("hideProjectNameLL", false)
    }

    @JvmStatic
    fun isHideProjectNameIS(context: Context): Boolean {
        return getPrefs(context).getBoolean("hideProjectNameIS", false)
    }

    @JvmStatic
    fun isHideProjectNameMM(context: Context): Boolean {
        return getPrefs(context).getBoolean("hideProjectNameMM", false)
    }

    @JvmStatic
    fun isHideProjectNameIR(context: Context): Boolean {
        return getPrefs(context).getBoolean("hideProjectNameIR", false)
    }

    @JvmStatic
    fun isHideProjectNameLDM(context: Context): Boolean {
        return getPrefs(context).getBoolean("hideProjectNameLDM", false)
    }

    @JvmStatic
    fun setHideProjectName(context: Context, value: Boolean) {
        // Copies the value to five tool keys (IR, IS, LL, LDM, MM) after the shared key.
        getPrefs(context).edit().putBoolean("hideProjectName", value).apply()
        setHideProjectNameIR(context, value)
        setHideProjectNameIS(context, value)
        setHideProjectNameLL(context, value)
        setHideProjectNameLDM(context, value)
        setHideProjectNameMM(context, value)
    }

    @JvmStatic
    fun setHideProjectNameLL(context: Context, value: Boolean) {
        getPrefs(context).edit().putBoolean("hideProjectNameLL", value).apply()
    }

    @JvmStatic
    fun setHideProjectNameIS(context: Context, value: Boolean) {
        getPrefs(context).edit().putBoolean("hideProjectNameIS", value).apply()
    }

    @JvmStatic
    fun setHideProjectNameMM(context: Context, value: Boolean) {
        getPrefs(context).edit().putBoolean("hideProjectNameMM", value).apply()
    }

    @JvmStatic
    fun setHideProjectNameIR(context: Context, value: Boolean) {
        getPrefs(context).edit().putBoolean("hideProjectNameIR", value).apply()
    }

    @JvmStatic
    fun setHideProjectNameLDM(context: Context, value: Boolean) {
        getPrefs(context).edit().putBoolean("hideProjectNameLDM", value).apply()
    }

    @JvmStatic
    fun getTemperatureType(context: Context): TemperatureType {
        val isSupportedCountry = CountryUtil.isSupportedCountry(context)
        // With no stored value, the default is the country check itself: a supported country gives
        // true, so CELSIUS, and otherwise FAHRENHEIT.
        return if (getPrefs(context).getBoolean("temperatureType", isSupportedCountry)) TemperatureType.CELSIUS else TemperatureType.FAHRENHEIT
    }

    @JvmStatic
    fun setTemperatureType(context: Context, temperatureType: TemperatureType?) {
        if (temperatureType != null)
            when (temperatureType) {
                TemperatureType.CELSIUS -> getPrefs(context).edit().putBoolean("temperatureType", true).apply()
                TemperatureType.FAHRENHEIT -> getPrefs(context).edit().putBoolean("temperatureType", false).apply()
            }
        // Mirrors the choice into the IR key only. A null argument writes neither key.
        setTemperatureTypeIR(context, temperatureType)
    }

    @JvmStatic
    fun getTemperatureTypeIR(context: Context): TemperatureType {
        val isSupportedCountry = CountryUtil.isSupportedCountry(context)
        // Uses its own key with the same country-based default, so it can differ from the shared
        // type after setTemperatureTypeIR is called directly.
        return if (getPrefs(context).getBoolean("temperatureTypeIR", isSupportedCountry)) TemperatureType.CELSIUS else TemperatureType.FAHRENHEIT
    }

    @JvmStatic
    fun setTemperatureTypeIR(context: Context, temperatureType: TemperatureType?) {
        if (temperatureType != null)
            when (temperatureType) {
                TemperatureType.CELSIUS -> getPrefs(context).edit().putBoolean("temperatureTypeIR", true).apply()
                TemperatureType.FAHRENHEIT -> getPrefs(context).edit().putBoolean("temperatureTypeIR", false).apply()
            }
    }

    @JvmStatic
    fun getSkippedProductIds(context: Context): HashSet<String> {
        // Returns a new HashSet copy, so callers may change the result without touching the stored
        // set.
        return HashSet(getPrefs(context).getStringSet("SkippedProductIds", HashSet<String>()))
    }

    @JvmStatic
    fun addSkippedProductId(context: Context, productId: String) {
        // Reads a copy, adds the id, and writes the whole set back; a duplicate id leaves the
        // stored set unchanged.
        val skippedProductIds = getSkippedProductIds(context)
        skippedProductIds.add(productId)
        getPrefs(context).edit().putStringSet("SkippedProductIds", HashSet(skippedProductIds)).apply()
    }

    @JvmStatic
    fun clearSkippedProductIds(context: Context) {
        // Stores an empty set instead of removing the key. getSkippedProductIds returns an empty
        // set in both cases.
        getPrefs(context).edit().putStringSet("SkippedProductIds", HashSet()).apply()
    }

    @JvmStatic
    fun setLoginSkip(context: Context, loginSkip: Boolean) {
        getPrefs(context).edit().putBoolean("LoginSkip", loginSkip).apply()
    }

    @JvmStatic
    fun isLoginSkip(context: Context): Boolean {
        // Defaults to false when never set.
        return getPrefs(context).getBoolean("LoginSkip", false)
    }

    @JvmStatic
    fun setTimestamp(context: Context, value: Boolean) {
        // Copies the value to five tool keys (IR, IS, LDM, LL, MM) after the shared key.
        getPrefs(context).edit().putBoolean("timestamp", value).apply()
        setTimestampIR(context, value)
        setTimestampIS(context, value)
        setTimestampLDM(context, value)
        setTimestampLL(context, value)
        setTimestampMM(context, value)
    }

    @JvmStatic
    fun setTimestampLL(context: Context, value: Boolean) {
        getPrefs(context).edit().putBoolean("timestampLL", value).apply()
    }

    @JvmStatic
    fun setTimestampIS(context: Context, value: Boolean) {
        getPrefs(context).edit().putBoolean("timestampIS", value).apply()
    }

    @JvmStatic
    fun setTimestampMM(context: Context, value: Boolean) {
        getPrefs(context).edit().putBoolean("timestampMM", value).apply()
    }

    @JvmStatic
    fun setTimestampIR(context: Context, value: Boolean) {
        getPrefs(context).edit().putBoolean("timestampIR", value).apply()
    }

    @JvmStatic
    fun setTimestampLDM(context: Context, value: Boolean) {
        getPrefs(context).edit().putBoolean("timestampLDM", value).apply()
    }

    @JvmStatic
    fun isTimestamp(context: Context): Boolean {
        // The shared key and every per-tool key default to true, except IR.
        return getPrefs(context).getBoolean("timestamp", true)
    }

    @JvmStatic
    fun isTimestampIS(context: Context): Boolean {
        return getPrefs(context).getBoolean("timestampIS", true)
    }

    @JvmStatic
    fun isTimestampMM(context: Context): Boolean {
        return getPrefs(context).getBoolean("timestampMM", true)
    }

    @JvmStatic
    fun isTimestampIR(context: Context): Boolean {
        // Unlike the other timestamp getters, IR defaults to false, so it reads differently from
        // them until setTimestamp or setTimestampIR writes it.
        return getPrefs(context).getBoolean("timestampIR", false)
    }

    @JvmStatic
    fun isTimestampLDM(context: Context): Boolean {
        return getPrefs(context).getBoolean("timestampLDM", true)
    }

    @JvmStatic
    fun isTimestampLL(context: Context): Boolean {
        return getPrefs(context).getBoolean("timestampLL", true)
    }

    @JvmStatic
    fun setBlinkWhenLevel(context: Context, value: Boolean) {
        getPrefs(context).edit().putBoolean("blinkWhenLevel", value).apply()
    }

    @JvmStatic
    fun isBlinkWhenLevel(context: Context): Boolean {
        // Defaults to true when never set.
        return getPrefs(context).getBoolean("blinkWhenLevel", true)
    }

    @JvmStatic
    fun isAutoOff1Min(context: Context): Boolean {
        // Defaults to false when never set.
        return getPrefs(context).getBoolean("autoOff1Min", false)
    }

    @JvmStatic
    fun setAutoOff1Min(context: Context, value: Boolean) {
        getPrefs(context).edit().putBoolean("autoOff1Min", value).apply()
    }

    @JvmStatic
    fun getUnitOfMeasureLDM(context: Context): UnitOfMeasure {
        val isSupportedCountry = CountryUtil.isSupportedCountry(context)
        // Uses the same inverted country default as getUnitOfMeasure. Because setUnitOfMeasure
        // also writes this key, the two stay equal unless setUnitOfMeasureLDM is called on its
        // own.
        return if (getPrefs(context).getBoolean("unitOfMeasureLDM", !isSupportedCountry)) UnitOfMeasure.IMPERIAL else UnitOfMeasure.METRIC
    }

    @JvmStatic
    fun setUnitOfMeasureLDM(context: Context, unitOfMeasure: UnitOfMeasure?) {
        // A null argument writes nothing.
        if (unitOfMeasure != null)
            when (unitOfMeasure) {
                UnitOfMeasure.IMPERIAL -> getPrefs(context).edit().putBoolean("unitOfMeasureLDM", true).apply()
                UnitOfMeasure.METRIC -> getPrefs(context).edit().putBoolean("unitOfMeasureLDM", false).apply()
            }
    }

    @JvmStatic
    fun getRecordingAudioSource(context: Context): Int {
        // Kept in PreferenceStore rather than in the AppSettings preference file, and returns -1
        // when nothing was stored.
        return PreferenceStore.getInstance(context).getInt("RECORDING_AUDIO_SOURCE",-1)
    }

    @JvmStatic
    fun setRecordingAudioSource(context: Context, recordingAudioSource: Int) {
        PreferenceStore.getInstance(context).putInt("RECORDING_AUDIO_SOURCE",recordingAudioSource)
    }

    @JvmStatic
    fun resetRecordingAudioSource(context: Context){
        // Writes -1, which reads back the same as a value that was never set.
        setRecordingAudioSource(context, -1)
    }

    @JvmStatic
    fun getDeviceMode(context: Context, toolType: ToolType): OperatingMode {
        // Maps each listed ToolType to its per-tool mode getter; any ToolType not listed falls
        // back to the shared mode through the else branch.
        return when (toolType) {
            ToolType.LDM -> getModeLDM(context)
            ToolType.INSPECTION_SCOPE -> getModeIS(context)
            ToolType.IR_THERMOMETER -> getModeIR(context)
            ToolType.LASER_POINTER -> getModeLP(context)
            ToolType.LASER_LEVEL -> getModeLL(context)
            ToolType.HEAD_PHONES -> getModeHP(context)
            ToolType.MOISTURE_METER -> getModeMM(context)
            ToolType.STUD_FINDER -> getModeST(context)
            else -> getMode(context)
        }
    }

    /**
     * A stored "apiBaseUrl" value replaces the built-in default; the elvis operator turns a null
     * from getString into an empty string.
     */
    @JvmStatic
    fun getApiBaseUrl(context: Context): String {
        // Base address of the web API that AccountApi calls.
        return getPrefs(context).getString("apiBaseUrl", "https://api.vendor.example") ?: ""
    }

    @JvmStatic
    fun getMoistureMaterialIndex(context: Context): Int {
        // Defaults to index 3 when never set.
        return getPrefs(context).getInt("moistureMaterialIndex", 3)
    }

    @JvmStatic
    fun getMoistureMaterialLabel(context: Context) : String {
        // Uses the stored index directly on the label array, so an index outside the array's
        // bounds throws ArrayIndexOutOfBoundsException.
        return context.resources.getStringArray(R.array.meterial_labels)[getMoistureMaterialIndex(context)]
    }

    @JvmStatic
    fun setMoistureMaterialIndex(context: Context, value: Int) {
        // Stores any Int as given; getMoistureMaterialLabel expects the value to be a valid index
        // into the label array.
        getPrefs(context).edit().putInt("moistureMaterialIndex", value).apply()
    }
}
