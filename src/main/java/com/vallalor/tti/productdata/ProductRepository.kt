package com.vallalor.tti.productdata

import android.content.Context
import android.text.TextUtils
import app.account.api.AccountApi
import com.vallalor.tti.settings.AppSettings
import com.vallalor.tti.regiondata.CountryUtil
import com.obrenia.phoneworks.R
import org.json.JSONException
import org.json.JSONObject

/**
 * Products are cached as raw JSON under "productResponse" and parsed again on every load.
 */
object ProductRepository {

    /**
     * Gets the region parameter to add to the request.
     *
     * @param context Context for retrieving AppSettings and resources.
     * @return A region parameter string made of the language code (EN, FR or SP) and,
     * for supported countries, the GB country code.
     */
    private fun getRegionParam(context: Context): String {
        val languageCountryCode = CountryUtil.getLanguageCountryCode(context)
        var languageCode = when {
            // A Spanish UI sends "SP" rather than "ES"; every other language except French sends
            // "EN".
            languageCountryCode.equals("ES", ignoreCase = true) -> "SP"
            languageCountryCode.equals("FR", ignoreCase = true) -> "FR"
            else -> "EN"
        }
        val supportedCountry = CountryUtil.isSupportedCountry(context)
        // For any supported country the region is the gb string resource, not that country's own
        // code; for others it is empty, giving e.g. "FR/".
        val regionCode = if (supportedCountry) context.getString(R.string.country_code_gb) else ""
        return "$languageCode/$regionCode"
    }

    @JvmStatic
    fun getProductByType(context: Context?, productType: Int): Product? {
        // Get the entire list of products
        val products = loadProducts(context)
        // Find the matching product
        return findProductByType(context, productType, products)
    }

    /**
     * Returns the first product whose type matches, or null; context is not used.
     */
    @JvmStatic
    fun findProductByType(context: Context?, productType: Int, products: List<Product>): Product? {
        // find the matching product
        for (product in products) {
            val type = product.productType
            if (type == productType) {
                return product
            }
        }
        return null
    }

    @JvmStatic
    fun loadProducts(context: Context?): List<Product> {
        // List for returning
        var products: List<Product> = ArrayList()
        // Get the products response from the prefs
        val productResponse = AppSettings.getPrefs(context!!).getString("productResponse", "")
        // Check if the products response is valid
        if (!TextUtils.isEmpty(productResponse)) {
            // Parse the products response
            try {
                val productsJsonObject = JSONObject(productResponse)
                products = ProductParser.parseProducts(productsJsonObject)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return products
    }

    @JvmStatic
    fun requestProducts(context: Context, resultCallback: AccountApi.ResultCallback?) {
        // Create the request's region parameter
        val region = getRegionParam(context)
        // Create the API instance
        val api = AccountApi(context, resultCallback)
        // Request the products for the region
        api.fetchProduct(region)
    }

    @JvmStatic
    fun saveProductResponse(context: Context?, jsonObject: JSONObject?) {
        // Save the json object string to prefs
        if (jsonObject != null) {
            AppSettings.getPrefs(context!!).edit().putString("productResponse", jsonObject.toString()).apply()
        }
    }

}
