package com.vallalor.tti.market

// The parsed values are accepted but not stored
class Advertisement {
    fun setId(id: String?) {}

    fun setImageUrl(imageUrl: String?) {}

    fun setDate(date: Long) {}

    fun setUrl(url: String?) {}
}
