// Stand-in for the Firestore listener handle (the Cloud Firestore client is not served here): remove() stops
// the snapshot listener it was returned for.
package com.google.firebase.firestore

fun interface ListenerRegistration {
    fun remove()
}
