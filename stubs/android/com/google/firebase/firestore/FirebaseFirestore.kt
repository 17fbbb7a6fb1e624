// Replacement for the Cloud Firestore client, which no registry serves here: a small working in-memory
// document database for one process. Documents live under slash-separated paths ("users/{uid}/ongoingchat/{id}"),
// writes complete at once, and snapshot listeners are called on the main looper, first right after they are
// added and again after every write that changes what they see.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.firebase.Timestamp
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {

    private val lock = Any()
    /** Document path -> fields, values normalised as the real database stores them. */
    private val documents = HashMap<String, Map<String, Any?>>()
    private val watchers = CopyOnWriteArrayList<Watcher>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(this, collectionPath.trim('/'))

    internal fun read(documentPath: String): Map<String, Any?>? = synchronized(lock) { documents[documentPath] }

    /** Stores (or with null removes) one document and lets every live listener look again. */
    internal fun write(documentPath: String, fields: Map<String, Any?>?) {
        synchronized(lock) {
            if (fields == null) documents.remove(documentPath) else documents[documentPath] = fields
        }
        for (watcher in watchers) {
            mainHandler.post { watcher.refresh() }
        }
    }

    /** Applies [change] to the stored fields of an existing document; false when there is none. */
    internal fun modify(documentPath: String, change: (Map<String, Any?>) -> Map<String, Any?>): Boolean {
        val updated = synchronized(lock) {
            val old = documents[documentPath] ?: return false
            change(old).also { documents[documentPath] = it }
        }
        write(documentPath, updated)
        return true
    }

    /** Path and fields of every document directly inside [collectionPath]. */
    internal fun documentsIn(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(lock) {
        documents.entries
            .filter { it.key.substringBeforeLast('/', "") == collectionPath }
            .map { it.key to it.value }
    }

    internal fun watch(watcher: Watcher): ListenerRegistration {
        watchers.add(watcher)
        mainHandler.post { watcher.refresh() }
        return ListenerRegistration {
            watcher.active = false
            watchers.remove(watcher)
        }
    }

    /** One snapshot listener: [refresh] runs on the main looper and calls the listener when the result changed. */
    internal abstract class Watcher {
        @Volatile
        var active = true

        abstract fun refresh()
    }

    companion object {
        private var instance: FirebaseFirestore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseFirestore = instance ?: FirebaseFirestore().also { instance = it }

        /** Test hook: forgets every document and listener; the next getInstance() starts empty. */
        @JvmStatic
        @Synchronized
        fun resetForTesting() {
            instance?.let { old ->
                for (watcher in old.watchers) watcher.active = false
                old.watchers.clear()
            }
            instance = null
        }

        private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val random = java.security.SecureRandom()

        internal fun autoId(): String = buildString { repeat(20) { append(ID_CHARS[random.nextInt(ID_CHARS.length)]) } }

        /** Copies a value into the stored form: whole numbers as Long, Float as Double, Date as Timestamp. */
        internal fun normalize(value: Any?): Any? = when (value) {
            null, is String, is Boolean, is Long, is Double, is Timestamp, is DocumentReference -> value
            is Int -> value.toLong()
            is Short -> value.toLong()
            is Byte -> value.toLong()
            is Float -> value.toDouble()
            is Date -> Timestamp(value)
            is Map<*, *> -> normalizeMap(value)
            is Collection<*> -> value.map { normalize(it) }
            is Array<*> -> value.map { normalize(it) }
            else -> throw IllegalArgumentException("Unsupported value type for Firestore: ${value.javaClass.name}")
        }

        internal fun normalizeMap(data: Any): Map<String, Any?> {
            require(data is Map<*, *>) { "Only maps can be stored as documents: ${data.javaClass.name}" }
            val out = LinkedHashMap<String, Any?>()
            for ((key, v) in data) out[key.toString()] = normalize(v)
            return out
        }

        private fun rank(value: Any?): Int = when (value) {
            null -> 0
            is Boolean -> 1
            is Number -> 2
            is Timestamp -> 3
            is String -> 4
            is DocumentReference -> 5
            is List<*> -> 6
            else -> 7
        }

        /** Orders values the way the database orders mixed field values (type first, then value). */
        internal fun compare(a: Any?, b: Any?): Int {
            val byType = rank(a).compareTo(rank(b))
            if (byType != 0) return byType
            return when (a) {
                is Boolean -> a.compareTo(b as Boolean)
                is Number -> a.toDouble().compareTo((b as Number).toDouble())
                is Timestamp -> a.compareTo(b as Timestamp)
                is String -> a.compareTo(b as String)
                is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
                else -> 0
            }
        }

        internal fun same(a: Any?, b: Any?): Boolean =
            if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b
    }
}
