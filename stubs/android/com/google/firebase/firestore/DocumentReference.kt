// Stand-in for the Firestore document handle (the Cloud Firestore client is not served here), reading and
// writing one document of the in-memory database. Writes succeed at once; update() of a missing document fails
// as on the server. Both `id` and getId() are offered because the app's files use both spellings.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, internal val path: String) {

    @get:JvmName("id")
    val id: String
        get() = path.substringAfterLast('/')

    fun getId(): String = id

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, path + "/" + collectionPath.trim('/'))

    /** Replaces the whole document with [data] (a map of field names to values). */
    fun set(data: Any): Task<Void> {
        firestore.write(path, FirebaseFirestore.normalizeMap(data))
        return Tasks.forResult(null)
    }

    /** Changes the named top-level fields of an existing document (field, value, field, value, ...). */
    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> {
        require(moreFieldsAndValues.size % 2 == 0) { "update() takes field/value pairs" }
        val changes = LinkedHashMap<String, Any?>()
        changes[field] = FirebaseFirestore.normalize(value)
        for (i in moreFieldsAndValues.indices step 2) {
            changes[moreFieldsAndValues[i].toString()] = FirebaseFirestore.normalize(moreFieldsAndValues[i + 1])
        }
        val found = firestore.modify(path) { old -> LinkedHashMap(old).apply { putAll(changes) } }
        return if (found) Tasks.forResult(null)
        else Tasks.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: $path"))
    }

    fun delete(): Task<Void> {
        firestore.write(path, null)
        return Tasks.forResult(null)
    }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, firestore.read(path)))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.watch(object : FirebaseFirestore.Watcher() {
            private var delivered = false
            private var last: Map<String, Any?>? = null

            override fun refresh() {
                if (!active) return
                val now = firestore.read(path)
                if (delivered && now == last) return
                delivered = true
                last = now
                listener.onEvent(DocumentSnapshot(this@DocumentReference, now), null)
            }
        })

    override fun equals(other: Any?): Boolean = other is DocumentReference && other.path == path

    override fun hashCode(): Int = path.hashCode()

    override fun toString(): String = "DocumentReference($path)"
}
