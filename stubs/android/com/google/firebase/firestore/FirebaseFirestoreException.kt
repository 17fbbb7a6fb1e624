// Stand-in for the Firestore error type (the Cloud Firestore client is not served here); the in-memory database
// fails a Task with it, e.g. when update() names a document that does not exist.
package com.google.firebase.firestore

class FirebaseFirestoreException(message: String) : Exception(message)
