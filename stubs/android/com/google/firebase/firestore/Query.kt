// Stand-in for the Firestore query (the Cloud Firestore client is not served here), working on the in-memory
// database: equality filters and field ordering over the documents of one collection. Documents that lack an
// ordered field are left out, and ties (or no ordering) fall back to the document id, as the database does.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>>,
    private val orders: List<Pair<String, Direction>>
) {

    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, filters + (field to FirebaseFirestore.normalize(value)), orders)

    fun orderBy(field: String, direction: Direction): Query =
        Query(firestore, collectionPath, filters, orders + (field to direction))

    /**
     * Completes at once from the in-memory documents, while the real get() completes later, once
     * the server or the local cache answers.
     */
    fun get(): Task<QuerySnapshot> {
        val docs = run()
        return Tasks.forResult(QuerySnapshot(docs, docs.map { DocumentChange(it, DocumentChange.Type.ADDED) }))
    }

    /**
     * The listener here is never called with an error. The real client can call it with a
     * FirebaseFirestoreException, for example when access is denied.
     */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.watch(object : FirebaseFirestore.Watcher() {
            private var last: Map<String, Map<String, Any?>>? = null

            override fun refresh() {
                if (!active) return
                val docs = run()
                val now = LinkedHashMap<String, Map<String, Any?>>()
                for (doc in docs) now[doc.reference.path] = doc.fields!!
                val before = last
                if (before != null && before == now && before.keys.toList() == now.keys.toList()) return
                last = now
                val changes = ArrayList<DocumentChange>()
                if (before != null) {
                    for ((path, fields) in before) {
                        if (path !in now) changes.add(DocumentChange(QueryDocumentSnapshot(DocumentReference(firestore, path), fields), DocumentChange.Type.REMOVED))
                    }
                }
                for (doc in docs) {
                    val old = before?.get(doc.reference.path)
                    if (old == null) changes.add(DocumentChange(doc, DocumentChange.Type.ADDED))
                    else if (old != doc.fields) changes.add(DocumentChange(doc, DocumentChange.Type.MODIFIED))
                }
                listener.onEvent(QuerySnapshot(docs, changes), null)
            }
        })

    /** The documents this query matches right now, in query order. */
    internal fun run(): List<QueryDocumentSnapshot> {
        var docs = firestore.documentsIn(collectionPath).filter { (_, fields) ->
            filters.all { (field, value) -> fields.containsKey(field) && FirebaseFirestore.same(fields[field], value) }
        }
        for ((field, _) in orders) docs = docs.filter { (_, fields) -> fields.containsKey(field) }
        val comparator = Comparator<Pair<String, Map<String, Any?>>> { a, b ->
            for ((field, direction) in orders) {
                val c = FirebaseFirestore.compare(a.second[field], b.second[field])
                if (c != 0) return@Comparator if (direction == Direction.ASCENDING) c else -c
            }
            a.first.substringAfterLast('/').compareTo(b.first.substringAfterLast('/'))
        }
        return docs.sortedWith(comparator).map { (path, fields) -> QueryDocumentSnapshot(DocumentReference(firestore, path), fields) }
    }
}
