/*
 * Declares one method, getView, whose implementers return an integer.
 */
package com.alrafen.sociabatt.interfaceHandler

abstract interface SuggestedPeopleInterface {

    fun getView(): Int
}
