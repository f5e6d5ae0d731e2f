/*
 * Title and description shared by photos, videos and manuals that ProductParser fills.
 */
package com.vallalor.tti.productdata

open class MediaItem {

    fun setId(id: String?) {}

    var title: String? = null

    var description: String? = null
}
