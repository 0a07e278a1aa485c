/*
 * Adds coroutine helpers over the MongoDB async driver, so that JsonModel values or key/value
 * pairs can be stored and documents can be read back as ImmutableJsonObject or JsonModel
 * subclasses. On reads, KMongo's coroutine findOne or find fetches each Document, which is written
 * as JSON with pureJsonWriter, parsed by Gson and then wrapped. On writes, a model becomes a
 * Document by reparsing its JSON text. The update, delete and count calls turn the driver's
 * SingleResultCallback into a suspension that resumes with the result or throws the reported
 * error. Callers get a client from mongodb, then use database and collection before calling the
 * extensions.
 */
package jp.meltatia.jsonkt.async

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.mongodb.ConnectionString
import com.mongodb.MongoClientSettings
import com.mongodb.ServerAddress
import com.mongodb.async.SingleResultCallback
import com.mongodb.async.client.FindIterable
import com.mongodb.async.client.MongoClient
import com.mongodb.async.client.MongoCollection
import com.mongodb.async.client.MongoDatabase
import com.mongodb.client.model.CountOptions
import com.mongodb.client.model.DeleteOptions
import com.mongodb.client.model.InsertManyOptions
import com.mongodb.client.model.InsertOneOptions
import com.mongodb.client.model.UpdateOptions
import com.mongodb.client.result.DeleteResult
import com.mongodb.client.result.UpdateResult
import jp.meltatia.jsonkt.ImmutableJsonObject
import jp.meltatia.jsonkt.delegation.JsonModel
import kotlin.coroutines.experimental.suspendCoroutine
import org.bson.Document
import org.bson.conversions.Bson
import org.bson.json.JsonWriterSettings
import org.litote.kmongo.async.KMongo
import org.litote.kmongo.coroutine.findOne
import org.litote.kmongo.coroutine.insertMany
import org.litote.kmongo.coroutine.insertOne
import org.litote.kmongo.coroutine.toList
import org.litote.kmongo.util.KMongoUtil

// Writes 64-bit integers as plain numbers instead of extended JSON.
private val pureJsonWriter = JsonWriterSettings.builder().int64Converter { value, writer -> writer.writeRaw(value.toString()) }.build()

/**
 * The caller's lambda runs first, and the connection string is applied afterwards, so the values
 * it carries take effect last.
 */
fun mongodb(host: String? = null, port: Int? = null, builder: MongoClientSettings.Builder.() -> Unit = {}): MongoClient {
    val settings = MongoClientSettings.builder().apply(builder)
    // With no port, ServerAddress(host) falls back to the driver's default port.
    if (port != null) {
        settings.applyConnectionString(ConnectionString("mongodb://${ServerAddress(host, port)}"))
    } else {
        settings.applyConnectionString(ConnectionString("mongodb://${ServerAddress(host)}"))
    }
    return KMongo.createClient(settings.build())
}

suspend fun MongoCollection<Document>.findOneAndParseJson(filter: Bson? = null): ImmutableJsonObject? {
    val document = if (filter != null) {
        findOne(filter)
    } else {
        findOne()
    }
    // A missing document yields null rather than an empty object. With the int64 converter, a Long
    // 5 reaches Gson as the bare number 5.
    return document?.toJson(pureJsonWriter)?.let {
        ImmutableJsonObject(GsonBuilder().create().fromJson(it, JsonObject::class.java))
    }
}

/**
 * Reflection needs T to declare a public constructor that takes exactly one ImmutableJsonObject;
 * getConstructor throws NoSuchMethodException if there is none.
 */
suspend inline fun <reified T : JsonModel> MongoCollection<Document>.findOneAndParse(filter: Bson? = null): T? {
    return findOneAndParseJson(filter)?.let {
        T::class.java.getConstructor(ImmutableJsonObject::class.java).newInstance(it)
    }
}

/**
 * A null filter means find() with no criteria, so every document in the collection is a candidate.
 */
suspend fun MongoCollection<Document>.findAndParseJson(filter: Bson? = null, operation: FindIterable<Document>.() -> Unit = {}): List<ImmutableJsonObject> {
    val iterable = if (filter != null) {
        find(filter)
    } else {
        find()
    }
    // The operation lambda runs on the iterable before toList, so any sort, limit, skip or
    // projection it sets shapes the list that is returned.
    return iterable.apply(operation).toList().map {
        it.toJson(pureJsonWriter).let {
            ImmutableJsonObject(GsonBuilder().create().fromJson(it, JsonObject::class.java))
        }
    }
}

/**
 * operation is noinline because it is passed on as a value to findAndParseJson, which is not
 * inline.
 */
suspend inline fun <reified T : JsonModel> MongoCollection<Document>.findAndParse(filter: Bson? = null, noinline operation: FindIterable<Document>.() -> Unit = {}): List<T> {
    return findAndParseJson(filter, operation).map {
        T::class.java.getConstructor(ImmutableJsonObject::class.java).newInstance(it)
    }
}

/**
 * Each access parses json.toString() again and returns a new Document, so edits to one result do
 * not affect the model or later reads.
 */
val JsonModel.bsonDocument: Document
    get() = Document.parse(json.toString())

suspend fun MongoCollection<Document>.insertOne(model: JsonModel, options: InsertOneOptions.() -> Unit = {}) {
    insertOne(model.bsonDocument, InsertOneOptions().apply(options))
}

suspend fun MongoCollection<Document>.insertOne(vararg pairs: Pair<String, Any?>, options: InsertOneOptions.() -> Unit = {}) {
    // pairs.toMap keeps the last value for a repeated key, so ("a" to 1, "a" to 2) stores a = 2.
    insertOne(Document(pairs.toMap()), InsertOneOptions().apply(options))
}

suspend fun MongoCollection<Document>.insertMany(models: List<JsonModel>, options: InsertManyOptions.() -> Unit = {}) {
    insertMany(models.map { it.bsonDocument }, InsertManyOptions().apply(options))
}

suspend fun MongoCollection<Document>.updateOne(filter: Bson, model: JsonModel, options: UpdateOptions.() -> Unit = {}): UpdateResult = suspendCoroutine {
    // The model's Document goes through KMongoUtil.toBsonModifier before it is sent as the update.
    // The callback resumes the coroutine exactly once, with either the error or the UpdateResult.
    updateOne(filter, KMongoUtil.toBsonModifier(model.bsonDocument), UpdateOptions().apply(options), SingleResultCallback { result, t ->
        if (t != null) {
            it.resumeWithException(t)
        } else {
            it.resume(result)
        }
    })
}

suspend fun MongoCollection<Document>.updateOne(filter: Bson, vararg pairs: Pair<String, Any?>, options: UpdateOptions.() -> Unit = {}): UpdateResult = suspendCoroutine {
    // The pair form builds its Document the same way insertOne does, so a repeated key keeps only
    // its last value.
    updateOne(filter, KMongoUtil.toBsonModifier(Document(pairs.toMap())), UpdateOptions().apply(options), SingleResultCallback { result, t ->
        if (t != null) {
            it.resumeWithException(t)
        } else {
            it.resume(result)
        }
    })
}

suspend fun MongoCollection<Document>.updateMany(filter: Bson, model: JsonModel, options: UpdateOptions.() -> Unit = {}): UpdateResult = suspendCoroutine {
    // This is the same bridge as updateOne, but every document that matches the filter is updated.
    updateMany(filter, KMongoUtil.toBsonModifier(model.bsonDocument), UpdateOptions().apply(options), SingleResultCallback { result, t ->
        if (t != null) {
            it.resumeWithException(t)
        } else {
            it.resume(result)
        }
    })
}

suspend fun MongoCollection<Document>.updateMany(filter: Bson, vararg pairs: Pair<String, Any?>, options: UpdateOptions.() -> Unit = {}): UpdateResult = suspendCoroutine {
    updateMany(filter, KMongoUtil.toBsonModifier(Document(pairs.toMap())), UpdateOptions().apply(options), SingleResultCallback { result, t ->
        if (t != null) {
            it.resumeWithException(t)
        } else {
            it.resume(result)
        }
    })
}

/**
 * A failure reported by the driver is rethrown at the suspension point rather than returned in a
 * result.
 */
suspend fun MongoCollection<Document>.deleteOne(filter: Bson, options: DeleteOptions.() -> Unit = {}): DeleteResult = suspendCoroutine {
    deleteOne(filter, DeleteOptions().apply(options), SingleResultCallback { result, t ->
        if (t != null) {
            it.resumeWithException(t)
        } else {
            it.resume(result)
        }
    })
}

suspend fun MongoCollection<Document>.deleteMany(filter: Bson, options: DeleteOptions.() -> Unit = {}): DeleteResult = suspendCoroutine {
    deleteMany(filter, DeleteOptions().apply(options), SingleResultCallback { result, t ->
        if (t != null) {
            it.resumeWithException(t)
        } else {
            it.resume(result)
        }
    })
}

suspend fun MongoCollection<Document>.removeAll(options: DeleteOptions.() -> Unit = {}) {
    // An empty Document used as the filter matches every document, so the whole collection is
    // cleared.
    deleteMany(Document(), options)
}

suspend fun MongoCollection<Document>.contains(filter: Bson, options: CountOptions.() -> Unit = {}): Boolean {
    // The count type is nullable because the callback may deliver null; that case is treated as 0
    // below.
    return suspendCoroutine<Long?> {
        countDocuments(filter, CountOptions().apply(options), SingleResultCallback { result, t ->
            if (t != null) {
                it.resumeWithException(t)
            } else {
                it.resume(result)
            }
        })
    }.let {
        (it ?: 0L) > 0L
    }
}

/**
 * This is a direct alias for getDatabase, with no caching or validation.
 */
fun MongoClient.database(name: String): MongoDatabase = getDatabase(name)

fun MongoDatabase.collection(name: String): MongoCollection<Document> = getCollection(name)
