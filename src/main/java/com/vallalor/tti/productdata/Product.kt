/*
 * One product as ProductParser builds it from a "result" entry; ProductRepository later picks a
 * product by comparing productType.
 */
package com.vallalor.tti.productdata

import app.account.api.core.BaseResponse

class Product : BaseResponse() {

    fun setLanguage(language: String?) {}

    fun setProductUrl(productUrl: String?) {}

    fun setTitle(title: String?) {}

    /**
     * id, model and modelTitle start as empty strings, so a Product made outside the parser reads
     * "" rather than null.
     */
    var id: String? = ""

    var modelTitle: String? = ""

    fun setCountry(country: String?) {}

    fun setBuyUrl(buyUrl: String?) {}

    var model: String? = ""

    fun setDescription(description: String?) {}

    private var photos: List<Photo>? = ArrayList()

    fun setPhotos(photos: List<Photo>?) {
        this.photos = photos
    }

    // Calculated from the model while parsing with ProductParser.parseProducts()
    var productType: Int = 0

    // Parsed from JSON with ProductParser.parseProducts()
    var videos: List<Video>? = ArrayList()

    var manuals: List<Manual>? = ArrayList()

}
