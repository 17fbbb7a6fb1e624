package com.alrafen.sociabatt.model

/**
 * A country of the countries list; name is already in the app language.
 */
class Country(val code: String, val name: String) {

    /**
     * Some callers read the name through this call form.
     */
    @JvmName("getCountryName")
    fun getName(): String {
        return name
    }
}
