/*
 * A product photo; ProductParser passes it the nested "image" object's url.
 */
package com.vallalor.tti.productdata

class Photo : MediaItem() {
    fun setImageUrl(imageUrl: String?) {}
}
