/*
 * Badge model whose constructor turns a bare image file name into a full URL.
 */
package com.alrafen.sociabatt.model

import com.alrafen.sociabatt.app.AppConfig

class Badges
(var id: Int,
 name: String,
 image: String?,
 var criteria: Int,
 type: String,
 var award: Int,
 var tempAward: Int,
 var count: Int) {
    var name: String
    var image: String? = null
    var type: String

    init {
        this.name = name
        this.image = image
        this.type = type
        // A null or empty image stays as given; otherwise "b.png" becomes URL_PATH_BADGES followed
        // by "b.png".
        if (image != null && image.length > 0) {
            this.image = AppConfig.URL_PATH_BADGES + image!!
        }
    }
}
