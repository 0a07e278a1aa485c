package jp.meltatia.jsonkt

import com.mongodb.async.SingleResultCallback
import com.mongodb.client.MongoCollection
import com.mongodb.client.model.CountOptions
import kotlin.coroutines.experimental.suspendCoroutine
import org.bson.Document
import org.bson.conversions.Bson

fun MongoCollection<Document>.contains(filter: Bson, options: CountOptions.() -> Unit = {}): Boolean {
    return countDocuments(filter, CountOptions().apply(options)) > 0
}

/**
 * Does the same check as the blocking version, but suspends the coroutine instead of blocking the
 * thread.
 */
suspend fun com.mongodb.async.client.MongoCollection<Document>.contains(filter: Bson, options: CountOptions.() -> Unit = {}): Boolean {
    // Turns the driver's callback into a suspension: the coroutine resumes once, either with the
    // count or by throwing the reported error.
    val count = suspendCoroutine<Long?> {
        val callback = SingleResultCallback<Long?> { result, throwable ->
            if (throwable != null) {
                it.resumeWithException(throwable)
            } else {
                it.resume(result)
            }
        }

        // A null result with no error falls through to 0L, so the check then returns false.
        countDocuments(filter, CountOptions().apply(options), callback)
    } ?: 0L

    return count > 0
}
