/*
 * Builds a MarketResponse from one market JSON object. Each top-level key is read with optString
 * and passed to its setter. The optional "advertisements" array is then walked to make one
 * Advertisement per element, and the collected list goes to setItems.
 */
package com.vallalor.tti.market

import org.json.JSONObject

object MarketParser {
    @JvmStatic
    fun parseMarket(marketJson: JSONObject): MarketResponse {
        val marketResponse = MarketResponse()
        // optString returns an empty string, not null, for a missing key, so each setter here gets
        // a non-null value.
        marketResponse.setId(marketJson.optString("_id"))
        marketResponse.setAgreementPdf(marketJson.optString("agreement_pdf"))
        marketResponse.setApiUrl(marketJson.optString("api_url"))
        marketResponse.setCountry(marketJson.optString("country"))
        marketResponse.setPrivacyPdf(marketJson.optString("privacy_pdf"))
        marketResponse.setSupportEmail(marketJson.optString("service_email"))
        marketResponse.setSupportPhone(marketJson.optString("service_phone"))
        marketResponse.setName(marketJson.optString("title"))
        marketResponse.setUrl(marketJson.optString("website"))
        val advertisements = ArrayList<Advertisement>()
        // The list exists before this check, so a response with no "advertisements" key, or a
        // non-array value there, still reaches setItems with an empty list.
        if (marketJson.has("advertisements")) {
            val array = marketJson.optJSONArray("advertisements")
            if (array != null) {
                for (i in 0 until array.length()) {
                    val adJson = array.optJSONObject(i)
                    val advertisement = Advertisement()
                    advertisement.setId(adJson.optString("_id"))
                    val imageJson = adJson.optJSONObject("image")
                    if (imageJson != null) {
                        // The image URL comes from the nested "image" object and is set only when
                        // that object exists.
                        advertisement.setImageUrl(imageJson.optString("url"))
                    }
                    advertisement.setUrl(adJson.optString("url"))
                    advertisement.setDate(adJson.optLong("start_date"))
                    advertisement.setDate(adJson.optLong("end_date"))
                    advertisements.add(advertisement)
                }
            }
        }
        marketResponse.setItems(advertisements)
        return marketResponse
    }
}
