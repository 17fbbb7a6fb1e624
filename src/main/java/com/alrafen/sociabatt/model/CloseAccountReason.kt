package com.alrafen.sociabatt.model

/**
 * A reason offered when deactivating or deleting the account (close_account_reasons).
 */
class CloseAccountReason(val id: Int, val name: String, val status: Int)
