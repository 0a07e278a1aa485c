/*
 * Adds extension functions that run MongoDB updateOne and updateMany on Document collections,
 * taking the update either from a JsonModel's bsonDocument or from key–value pairs gathered into a
 * Document. Each blocking function hands its arguments straight to the driver's matching method.
 * Each suspend function starts the asynchronous driver call and suspends until the driver's
 * callback fires. Options come from applying the caller's lambda to a fresh UpdateOptions, so
 * leaving it out sends default options.
 */
package jp.meltatia.jsonkt

import com.mongodb.async.SingleResultCallback
import com.mongodb.client.MongoCollection
import com.mongodb.client.model.UpdateOptions
import com.mongodb.client.result.UpdateResult
import jp.meltatia.jsonkt.delegation.JsonModel
import org.bson.Document
import org.bson.conversions.Bson
import org.litote.kmongo.util.KMongoUtil
import kotlin.coroutines.experimental.suspendCoroutine
import com.mongodb.async.client.MongoCollection as AsyncMongoCollection

fun MongoCollection<Document>.updateOne(filter: Bson, model: JsonModel, options: UpdateOptions.() -> Unit = {}): UpdateResult {
    return updateOne(filter, model.bsonDocument, UpdateOptions().apply(options))
}

suspend fun AsyncMongoCollection<Document>.updateOne(filter: Bson, model: JsonModel, options: UpdateOptions.() -> Unit = {}): UpdateResult {
    // Unlike the blocking updateOne, which sends model.bsonDocument unchanged, this one first
    // passes it through KMongoUtil.toBsonModifier.
    return suspendCoroutine { cont ->
        updateOne(filter, KMongoUtil.toBsonModifier(model.bsonDocument), UpdateOptions().apply(options), SingleResultCallback<UpdateResult> { result, throwable ->
            if (throwable != null) {
                // The callback carries either a throwable or a result, and a throwable is thrown
                // from the suspended call instead of being returned.
                cont.resumeWithException(throwable)
            } else {
                cont.resume(result)
            }
        })
    }
}

/**
 * pairs.toMap() keeps the last value for a repeated key, so "a" to 1, "a" to 2 sends {a: 2}, and
 * passing no pairs sends an empty Document.
 */
fun MongoCollection<Document>.updateOne(filter: Bson, vararg pairs: Pair<String, Any?>, options: UpdateOptions.() -> Unit = {}): UpdateResult {
    return updateOne(filter, Document(pairs.toMap()), UpdateOptions().apply(options))
}

suspend fun AsyncMongoCollection<Document>.updateOne(filter: Bson, vararg pairs: Pair<String, Any?>, options: UpdateOptions.() -> Unit = {}): UpdateResult {
    return suspendCoroutine { cont ->
        updateOne(filter, KMongoUtil.toBsonModifier(Document(pairs.toMap())), UpdateOptions().apply(options), SingleResultCallback<UpdateResult> { result, throwable ->
            if (throwable != null) {
                cont.resumeWithException(throwable)
            } else {
                cont.resume(result)
            }
        })
    }
}

fun MongoCollection<Document>.updateMany(filter: Bson, model: JsonModel, options: UpdateOptions.() -> Unit = {}): UpdateResult {
    return updateMany(filter, model.bsonDocument, UpdateOptions().apply(options))
}

/**
 * Here model.bsonDocument is sent without KMongoUtil.toBsonModifier, the same document the
 * blocking updateMany receives.
 */
suspend fun AsyncMongoCollection<Document>.updateMany(filter: Bson, model: JsonModel, options: UpdateOptions.() -> Unit = {}): UpdateResult {
    return suspendCoroutine { cont ->
        updateMany(filter, model.bsonDocument, UpdateOptions().apply(options), SingleResultCallback<UpdateResult> { result, throwable ->
            if (throwable != null) {
                cont.resumeWithException(throwable)
            } else {
                cont.resume(result)
            }
        })
    }
}

fun MongoCollection<Document>.updateMany(filter: Bson, vararg pairs: Pair<String, Any?>, options: UpdateOptions.() -> Unit = {}): UpdateResult {
    return updateMany(filter, Document(pairs.toMap()), UpdateOptions().apply(options))
}

/**
 * This uses the same suspend-and-callback bridge as above, building the Document from the pairs
 * just as the blocking overload does.
 */
suspend fun AsyncMongoCollection<Document>.updateMany(filter: Bson, vararg pairs: Pair<String, Any?>, options: UpdateOptions.() -> Unit = {}): UpdateResult {
    return suspendCoroutine { cont ->
        updateMany(filter, Document(pairs.toMap()), UpdateOptions().apply(options), SingleResultCallback<UpdateResult> { result, throwable ->
            if (throwable != null) {
                cont.resumeWithException(throwable)
            } else {
                cont.resume(result)
            }
        })
    }
}
