package com.alrafen.sociabatt.model

/**
 * One image search result; name holds the image's URL.
 */
class ImageWeb(val name: String)
