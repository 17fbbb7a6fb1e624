// Stand-in for the Firestore snapshot callback (the Cloud Firestore client is not served here). Declared
// contravariant so that both EventListener<QuerySnapshot> and EventListener<QuerySnapshot?> are accepted, as
// with the Java original. The in-memory database calls it on the main looper.
package com.google.firebase.firestore

fun interface EventListener<in T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}
