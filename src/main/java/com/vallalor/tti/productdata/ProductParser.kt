/*
 * Turns a products response into Product objects, one per element of the top-level "result" array.
 * Scalar fields come from optString, and productType is derived from the model string. Manuals,
 * videos and photos come from three optional nested arrays that are parsed the same way.
 * ProductRepository.loadProducts calls this on the JSON it saved to prefs.
 */
package com.vallalor.tti.productdata

import com.vallalor.tti.accountdata.UserResponseParser
import org.json.JSONObject

object ProductParser {

    @JvmStatic
    fun parseProducts(productsJson: JSONObject): List<Product> {

        // Product list to return
        val products = ArrayList<Product>()

        // Array of product json objects
        val productsArray = productsJson.optJSONArray("result")

        // optJSONArray returns null when "result" is absent or not an array; the method then
        // returns the empty list instead of throwing.
        if (productsArray != null) {

            // Output order follows array order, which matters because findProductByType returns
            // the first product whose type matches.
            for (i in 0 until productsArray.length()) {

                // Get the product json object
                val productJson = productsArray.optJSONObject(i)

                // Product to be created
                val product = Product()

                // Get various fields
                product.id = productJson.optString("_id")
                product.setTitle(productJson.optString("title"))
                product.model = productJson.optString("model")
                product.modelTitle = productJson.optString("model_title")
                product.setLanguage(productJson.optString("language"))
                product.setCountry(productJson.optString("country"))
                product.setDescription(productJson.optString("description"))
                product.setBuyUrl(productJson.optString("buy_url"))
                product.setProductUrl(productJson.optString("product_url"))
                // The type is computed after model is set, from that stored value; when "model" is
                // missing it is computed from an empty string.
                product.productType = UserResponseParser.parseProductType(product.model)
                val manuals = ArrayList<Manual>()
                // The list is attached before it is filled, so product.manuals ends up holding
                // every manual added below, or an empty list when there are none.
                product.manuals = manuals

                // Parse manuals
                if (productJson.has("manuals")) {
                    // has() and the null check both guard the loop; a "manuals" value that is not
                    // an array is skipped like a missing one.
                    val manualsArray = productJson.optJSONArray("manuals")
                    if (manualsArray != null) {
                        for (j in 0 until manualsArray.length()) {
                            val manualJson = manualsArray.optJSONObject(j)
                            val manual = Manual()
                            manual.setId(manualJson.optString("_id"))
                            manual.title = manualJson.optString("title")
                            manual.description = manualJson.optString("description")
                            manual.setLanguage(manualJson.optString("language"))
                            manual.setRevisedAt(manualJson.optString("revised_at"))
                            // pdfUrl is set only when a nested "pdf" object exists; otherwise it
                            // keeps its null default.
                            val fileJson = manualJson.optJSONObject("pdf")
                            if (fileJson != null) {
                                manual.pdfUrl = fileJson.optString("url")
                            }
                            manuals.add(manual)
                        }
                    }
                }

                // Parse videos
                val videos = ArrayList<Video>()
                // Like manuals, videos always gets a list, empty when the key is missing.
                product.videos = videos
                if (productJson.has("videos")) {
                    val videosArray = productJson.optJSONArray("videos")
                    if (videosArray != null) {
                        for (j in 0 until videosArray.length()) {
                            val videoJson = videosArray.optJSONObject(j)
                            val video = Video()
                            video.setId(videoJson.optString("_id"))
                            video.title = videoJson.optString("title")
                            video.description = videoJson.optString("description")
                            video.url = videoJson.optString("url")
                            videos.add(video)
                        }
                    }
                }

                // Parse photos
                val photos = ArrayList<Photo>()
                if (productJson.has("photos")) {
                    val photosArray = productJson.optJSONArray("photos")
                    if (photosArray != null) {
                        for (j in 0 until photosArray.length()) {
                            val photoJson = photosArray.optJSONObject(j)
                            val photo = Photo()
                            photo.setId(photoJson.optString("_id"))
                            photo.title = photoJson.optString("title")
                            photo.description = photoJson.optString("description")
                            // The image url is read from the nested "image" object; photos without
                            // one skip setImageUrl.
                            val imageJson = photoJson.optJSONObject("image")
                            if (imageJson != null) {
                                photo.setImageUrl(imageJson.optString("url"))
                            }
                            photos.add(photo)
                        }
                    }
                }
                // Unlike manuals and videos, the photo list is handed over only after the loop,
                // replacing the empty default.
                product.setPhotos(photos)

                // Add the product to the collection to return
                products.add(product)
            }
        }
        // An empty list, never null, when nothing could be parsed.
        return products
    }

}
