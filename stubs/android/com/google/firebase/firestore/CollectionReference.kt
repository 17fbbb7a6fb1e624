// Stand-in for the Firestore collection handle (the Cloud Firestore client is not served here): a Query over
// all documents of one collection of the in-memory database, and the way to name or add its documents.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path, emptyList(), emptyList()) {

    /** A new document with a random 20-character id; nothing is stored until it is written. */
    fun document(): DocumentReference = document(FirebaseFirestore.autoId())

    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, collectionPath + "/" + documentPath.trim('/'))

    fun add(data: Any): Task<DocumentReference> {
        val reference = document()
        reference.set(data)
        return Tasks.forResult(reference)
    }
}
