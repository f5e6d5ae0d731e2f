/*
 * A product video whose url ProductParser copies from the entry's "url" key.
 */
package com.vallalor.tti.productdata

class Video : MediaItem() {

    var url: String? = null
}
