// Stand-in for the Firebase Authentication error (the client is not served here): the exception of a failed
// Task from the FirebaseAuth stand-in (e-mail already in use, wrong password).
package com.google.firebase.auth

class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)
