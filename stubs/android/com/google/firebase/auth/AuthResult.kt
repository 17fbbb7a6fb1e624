// Stand-in for the Firebase Authentication sign-in result (the client is not served here): the user that a
// sign-in or account creation of the FirebaseAuth stand-in produced.
package com.google.firebase.auth

interface AuthResult {
    val user: FirebaseUser?
}
