// Stand-in for the Firestore client and database (com.google.firebase:firebase-firestore is not
// served): collections of documents kept in memory in this process. Only the members the project
// calls, plus document(id).set(map), through which the dashboard side writes in a run or a test.
package com.google.firebase.firestore

import android.app.ActivityThread
import android.app.Application
import android.os.Handler
import android.os.Looper
import java.util.WeakHashMap

class FirebaseFirestore private constructor() {

    private val collections = HashMap<String, CollectionReference>()

    @Synchronized
    fun collection(collectionPath: String): CollectionReference =
        collections.getOrPut(collectionPath) { CollectionReference() }

    companion object {
        // One database for each app process, as the SDK's default FirebaseApp; under Robolectric
        // each test's application is a new process.
        private val instances = WeakHashMap<Application, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = synchronized(instances) {
            instances.getOrPut(ActivityThread.currentApplication()) { FirebaseFirestore() }
        }
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)

/**
 * Holds the documents of one collection. Each listener gets, on the main thread, a first snapshot
 * with the documents already there as ADDED, then one snapshot for each write: ADDED for a new
 * document, MODIFIED for a changed one.
 */
class CollectionReference internal constructor() {

    private val documents = LinkedHashMap<String, Map<String, Any?>>()
    private val listeners = ArrayList<EventListener<QuerySnapshot>>()
    private val mainThread = Handler(Looper.getMainLooper())

    fun document(documentPath: String): DocumentReference = DocumentReference(this, documentPath)

    @Synchronized
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration {
        listeners.add(listener)
        val changes = documents.map { (id, data) -> DocumentChange(DocumentChange.Type.ADDED, QueryDocumentSnapshot(id, data)) }
        deliver(listener, snapshot(changes))
        return ListenerRegistration { synchronized(this) { listeners.remove(listener) } }
    }

    @Synchronized
    internal fun write(id: String, data: Map<String, Any?>) {
        val type = if (documents.containsKey(id)) DocumentChange.Type.MODIFIED else DocumentChange.Type.ADDED
        documents[id] = HashMap(data)
        val querySnapshot = snapshot(listOf(DocumentChange(type, QueryDocumentSnapshot(id, documents.getValue(id)))))
        listeners.forEach { deliver(it, querySnapshot) }
    }

    private fun snapshot(changes: List<DocumentChange>) =
        QuerySnapshot(documents.map { (id, data) -> QueryDocumentSnapshot(id, data) }, changes)

    private fun deliver(listener: EventListener<QuerySnapshot>, querySnapshot: QuerySnapshot) {
        // A listener removed before the snapshot's turn gets nothing more, as in the SDK.
        mainThread.post { if (synchronized(this) { listener in listeners }) listener.onEvent(querySnapshot, null) }
    }
}

class DocumentReference internal constructor(private val collection: CollectionReference, val id: String) {
    /** Replaces the document's fields with data, creating the document when it is new. */
    fun set(data: Map<String, Any?>) = collection.write(id, data)
}

class QuerySnapshot internal constructor(val documents: List<QueryDocumentSnapshot>, val documentChanges: List<DocumentChange>) {
    val isEmpty: Boolean
        get() = documents.isEmpty()
}

class QueryDocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>) {
    fun getString(field: String): String? = data[field] as String?
    fun getBoolean(field: String): Boolean? = data[field] as Boolean?
}

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}
