package com.vallalor.tti.productdata

/**
 * Only pdfUrl, title and description are kept.
 */
class Manual : MediaItem() {
    fun setRevisedAt(revisedAt: String?) {}

    fun setLanguage(language: String?) {}

    // Parsed from JSON with ProductParser.parseProducts()
    var pdfUrl: String? = null
}
