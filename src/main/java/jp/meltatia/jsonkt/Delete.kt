/*
 * Adds delete helpers to the blocking and async MongoDB collection types, each applying a
 * DeleteOptions builder lambda to a new DeleteOptions. The async versions turn the driver's
 * callback into a suspending call that returns the DeleteResult.
 */
package jp.meltatia.jsonkt

import com.mongodb.async.SingleResultCallback
import com.mongodb.client.MongoCollection
import com.mongodb.client.model.DeleteOptions
import com.mongodb.client.result.DeleteResult
import kotlin.coroutines.experimental.suspendCoroutine
import org.bson.Document
import org.bson.conversions.Bson
import com.mongodb.async.client.MongoCollection as AsyncMongoCollection

fun MongoCollection<Document>.deleteOne(filter: Bson, options: DeleteOptions.() -> Unit = {}): DeleteResult = deleteOne(filter, DeleteOptions().apply(options))

suspend fun AsyncMongoCollection<Document>.deleteOne(filter: Bson, options: DeleteOptions.() -> Unit = {}): DeleteResult = suspendCoroutine {
    // A non-null throwable resumes the coroutine by throwing it at the call site; otherwise the
    // callback's result is returned.
    deleteOne(filter, DeleteOptions().apply(options), SingleResultCallback<DeleteResult> { result, t ->
        if (t != null) it.resumeWithException(t) else it.resume(result)
    })
}

fun MongoCollection<Document>.deleteMany(filter: Bson, options: DeleteOptions.() -> Unit = {}): DeleteResult = deleteMany(filter, DeleteOptions().apply(options))

suspend fun AsyncMongoCollection<Document>.deleteMany(filter: Bson, options: DeleteOptions.() -> Unit = {}): DeleteResult = suspendCoroutine {
    deleteMany(filter, DeleteOptions().apply(options), SingleResultCallback<DeleteResult> { result, t ->
        if (t != null) it.resumeWithException(t) else it.resume(result)
    })
}

/**
 * An empty Document filter matches every document, so this deletes all documents in the
 * collection.
 */
fun MongoCollection<Document>.removeAll(options: DeleteOptions.() -> Unit = {}): DeleteResult = deleteMany(Document(), options)

suspend fun AsyncMongoCollection<Document>.removeAll(options: DeleteOptions.() -> Unit = {}): DeleteResult = deleteMany(Document(), options)
