// Stand-in for the Firestore query result (the Cloud Firestore client is not served here): the matching
// documents of the in-memory database in query order, iterable, plus the changes since the listener's
// previous snapshot (all documents on the first one).
package com.google.firebase.firestore

class QuerySnapshot internal constructor(
    private val results: List<QueryDocumentSnapshot>,
    val documentChanges: List<DocumentChange>
) : Iterable<QueryDocumentSnapshot> {

    val documents: List<DocumentSnapshot>
        get() = results

    override fun iterator(): Iterator<QueryDocumentSnapshot> = results.iterator()
}
