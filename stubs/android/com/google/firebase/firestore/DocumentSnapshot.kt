// Stand-in for the Firestore document snapshot (the Cloud Firestore client is not served here): the fields of
// one document of the in-memory database as they were when the snapshot was taken (data is null when the
// document does not exist). Whole numbers read back as Long, as from the real database.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    internal val fields: Map<String, Any?>?
) {

    val id: String
        get() = reference.id

    val data: Map<String, Any?>?
        get() = fields?.let { java.util.Collections.unmodifiableMap(it) }

    fun exists(): Boolean = fields != null

    fun get(field: String): Any? = fields?.get(field)

    fun getString(field: String): String? = get(field) as String?

    fun getTimestamp(field: String): Timestamp? = get(field) as Timestamp?
}

/** A document that a query returned; it always exists. */
class QueryDocumentSnapshot internal constructor(reference: DocumentReference, fields: Map<String, Any?>) :
    DocumentSnapshot(reference, fields)
