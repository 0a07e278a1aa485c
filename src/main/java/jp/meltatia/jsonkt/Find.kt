/*
 * Extension functions that read MongoDB documents from blocking and async collections and turn
 * each one into an ImmutableJsonObject. Each document is written as JSON with the shared
 * pureJsonWriter, parsed by Gson into a JsonObject, and its top-level entries are copied over.
 * Typed variants then pass that object by reflection to T's constructor. The async versions mirror
 * the blocking ones as suspend functions, using KMongo's coroutine findOne and toList.
 */
package jp.meltatia.jsonkt

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.mongodb.client.FindIterable
import com.mongodb.client.MongoCollection
import jp.meltatia.jsonkt.delegation.JsonModel
import org.bson.Document
import org.bson.conversions.Bson
import org.bson.json.JsonWriterSettings
import org.litote.kmongo.findOne
import org.litote.kmongo.coroutine.findOne
import org.litote.kmongo.coroutine.toList

// Writes Int64 values as plain numbers instead of the extended {"$numberLong": ...} form
private val pureJsonWriter: JsonWriterSettings = JsonWriterSettings.builder()
    .int64Converter { value, writer -> writer.writeRaw(value.toString()) }
    .build()

/**
 * A null filter calls findOne() with no filter, so any document may be returned. Returns null when
 * nothing matches.
 */
fun MongoCollection<Document>.findOneAndParseJson(filter: Bson? = null): ImmutableJsonObject? {
    val document = if (filter != null) {
        findOne(filter)
    } else {
        findOne()
    }

    if (document != null) {
        // With this writer a stored long 5 appears as 5 rather than as a $numberLong object, so
        // Gson reads it as a number primitive.
        val json = document.toJson(pureJsonWriter)
        val gson = GsonBuilder().create()
        val obj = gson.fromJson(json, JsonObject::class.java)

        // Only top-level keys are copied, and nested values are passed on as Gson JsonElement
        // values.
        return immutableJsonObjectOf(*obj.entrySet().map { it.key to it.value }.toTypedArray())
    }

    return null
}

suspend fun com.mongodb.async.client.MongoCollection<Document>.findOneAndParseJson(filter: Bson? = null): ImmutableJsonObject? {
    val document = if (filter != null) {
        findOne(filter)
    } else {
        findOne()
    }

    if (document != null) {
        val json = document.toJson(pureJsonWriter)
        val gson = GsonBuilder().create()
        val obj = gson.fromJson(json, JsonObject::class.java)

        return immutableJsonObjectOf(*obj.entrySet().map { it.key to it.value }.toTypedArray())
    }

    return null
}

/**
 * T needs a public constructor that takes exactly one ImmutableJsonObject, otherwise
 * getConstructor throws NoSuchMethodException. When no document is found, null is returned before
 * any reflection.
 */
inline fun <reified T: JsonModel> MongoCollection<Document>.findOneAndParse(filter: Bson? = null): T? = findOneAndParseJson(filter)?.let { T::class.java.getConstructor(ImmutableJsonObject::class.java).newInstance(it) }

suspend inline fun <reified T: JsonModel> com.mongodb.async.client.MongoCollection<Document>.findOneAndParse(filter: Bson? = null): T? = findOneAndParseJson(filter)?.let { T::class.java.getConstructor(ImmutableJsonObject::class.java).newInstance(it) }

fun MongoCollection<Document>.findAndParseJson(filter: Bson? = null, operation: FindIterable<Document>.() -> Unit = {}): List<ImmutableJsonObject> {
    val iterable = if (filter != null) find(filter) else find()

    // The operation configures the iterable before toList runs the query, so a sort or limit set
    // there applies. The whole result is held in memory.
    val documents = iterable.apply(operation).toList()

    return documents.map { document ->
        val json = document.toJson(pureJsonWriter)
        val gson = GsonBuilder().create()
        val obj = gson.fromJson(json, JsonObject::class.java)

        immutableJsonObjectOf(*obj.entrySet().map { it.key to it.value }.toTypedArray())
    }
}

suspend fun com.mongodb.async.client.MongoCollection<Document>.findAndParseJson(filter: Bson? = null, operation: com.mongodb.async.client.FindIterable<Document>.() -> Unit = {}): List<ImmutableJsonObject> {
    val iterable = if (filter != null) find(filter) else find()

    val documents = iterable.apply(operation).toList()

    return documents.map { document ->
        val json = document.toJson(pureJsonWriter)
        val gson = GsonBuilder().create()
        val obj = gson.fromJson(json, JsonObject::class.java)

        immutableJsonObjectOf(*obj.entrySet().map { it.key to it.value }.toTypedArray())
    }
}

/**
 * operation is noinline because it is handed on as a value to findAndParseJson.
 */
inline fun <reified T: JsonModel> MongoCollection<Document>.findAndParse(filter: Bson? = null, noinline operation: FindIterable<Document>.() -> Unit = {}): List<T> = findAndParseJson(filter, operation).map { T::class.java.getConstructor(ImmutableJsonObject::class.java).newInstance(it) }

suspend inline fun <reified T: JsonModel> com.mongodb.async.client.MongoCollection<Document>.findAndParse(filter: Bson? = null, noinline operation: com.mongodb.async.client.FindIterable<Document>.() -> Unit = {}): List<T> = findAndParseJson(filter, operation).map { T::class.java.getConstructor(ImmutableJsonObject::class.java).newInstance(it) }
