// Stand-in for the Facebook credential factory of Firebase Authentication (the client is not served here):
// wraps the Facebook access token for the FirebaseAuth stand-in.
package com.google.firebase.auth

object FacebookAuthProvider {
    internal const val PROVIDER_ID = "facebook.com"

    @JvmStatic
    fun getCredential(accessToken: String): AuthCredential = AuthCredential(PROVIDER_ID, null, accessToken)
}
