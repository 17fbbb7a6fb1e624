// Stand-in for the Firebase Authentication credential (the client is not served here): what the
// Google/Facebook/e-mail providers of this package hand to signInWithCredential() and reauthenticate().
package com.google.firebase.auth

open class AuthCredential internal constructor(
    internal val provider: String,
    internal val email: String?,
    internal val secret: String?
)
