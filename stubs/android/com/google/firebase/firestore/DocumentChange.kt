// Stand-in for the Firestore document change (the Cloud Firestore client is not served here): one document
// that was added, changed or removed between two snapshots of a query listener.
package com.google.firebase.firestore

class DocumentChange internal constructor(val document: QueryDocumentSnapshot, val type: Type) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}
