// Stand-in for dev.gitlive.firebase's Firestore: documents are read from the stand-in server
// (GET {SELDARO_API_URL}/firestore/{collection}/{document}; 404 is a document without fields).
package dev.gitlive.firebase.firestore

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import dev.gitlive.firebase.Firebase
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer
import java.io.IOException

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore

object FirebaseFirestore {
    fun collection(collectionPath: String): CollectionReference = CollectionReference(collectionPath)
}

class CollectionReference(val path: String) {
    fun document(documentPath: String): DocumentReference = DocumentReference(path, documentPath)
}

class DocumentReference(val collection: String, val id: String) {
    /** Reads the document as it is now; a failed read throws. */
    suspend fun get(): DocumentSnapshot {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/firestore", "/$collection/$id")
        val response = seldaroClient.get(url)
        val body = response.bodyAsText()
        if (response.status == HttpStatusCode.NotFound) return DocumentSnapshot(id, JsonObject(emptyMap()))
        if (!response.status.isSuccess()) throw IOException("Firestore read failed: HTTP ${response.status.value}")
        return DocumentSnapshot(id, AppJson.json.parseToJsonElement(body).jsonObject)
    }
}

class DocumentSnapshot(val id: String, val fields: JsonObject) {
    /** The field decoded as T; a missing field reads as null. */
    inline fun <reified T> get(field: String): T {
        val value = fields[field] ?: JsonNull
        @Suppress("UNCHECKED_CAST")
        if (value is JsonNull) return null as T
        return AppJson.json.decodeFromJsonElement(serializer<T>(), value)
    }
}
