// Stand-in for the e-mail/password credential factory of Firebase Authentication (the client is not served
// here): used by the app to re-authenticate before a password change.
package com.google.firebase.auth

object EmailAuthProvider {
    internal const val PROVIDER_ID = "password"

    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = AuthCredential(PROVIDER_ID, email, password)
}
