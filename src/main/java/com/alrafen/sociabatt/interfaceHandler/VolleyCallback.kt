/*
 * Callback contract that receives a result string through onSuccess, with no failure method.
 */
package com.alrafen.sociabatt.interfaceHandler

interface VolleyCallback {
    fun onSuccess(result: String)
}
