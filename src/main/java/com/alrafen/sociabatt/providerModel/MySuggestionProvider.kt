/*
 * Keeps recent search queries for platform search suggestions, set up in init with the companion's
 * authority and queries-only database mode.
 */
package com.alrafen.sociabatt.providerModel

import android.content.SearchRecentSuggestionsProvider

class MySuggestionProvider(): SearchRecentSuggestionsProvider() {
    init {
        setupSuggestions(AUTHORITY, MODE)
    }
    companion object{
        const val AUTHORITY = "com.alrafen.sociabatt.providerModel.MySuggestionProvider"
        const val MODE = SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES
    }
}
