// Stand-in for the Google sign-in credential factory of Firebase Authentication (the client is not served
// here): wraps the Google ID token for the FirebaseAuth stand-in.
package com.google.firebase.auth

object GoogleAuthProvider {
    internal const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential(PROVIDER_ID, null, idToken ?: accessToken)
}
