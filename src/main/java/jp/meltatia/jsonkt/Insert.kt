/*
 * Adds insert helpers to blocking and coroutine-based Document collections, accepting a JsonModel,
 * a list of models or an array of key/value pairs. Each builds the Document, applies the caller's
 * lambda to fresh options and passes both to the driver's or KMongo's insert.
 */
package jp.meltatia.jsonkt

import com.mongodb.client.MongoCollection
import com.mongodb.client.model.InsertManyOptions
import com.mongodb.client.model.InsertOneOptions
import jp.meltatia.jsonkt.delegation.JsonModel
import org.bson.Document
import org.litote.kmongo.coroutine.insertMany
import org.litote.kmongo.coroutine.insertOne
import com.mongodb.async.client.MongoCollection as AsyncMongoCollection

/**
 * The lambda configures a new InsertOneOptions per call, so settings never carry over between
 * inserts.
 */
fun MongoCollection<Document>.insertOne(model: JsonModel, options: InsertOneOptions.() -> Unit = {}) = insertOne(model.bsonDocument, InsertOneOptions().also(options))

suspend fun AsyncMongoCollection<Document>.insertOne(model: JsonModel, options: InsertOneOptions.() -> Unit = {}) = insertOne(model.bsonDocument, InsertOneOptions().also(options))

/**
 * toMap keeps the last value for repeated keys: arrayOf("a" to 1, "a" to 2) stores {a: 2}.
 */
fun MongoCollection<Document>.insertOne(pairs: Array<Pair<String, Any?>>, options: InsertOneOptions.() -> Unit = {}) = insertOne(Document(pairs.toMap()), InsertOneOptions().also(options))

suspend fun AsyncMongoCollection<Document>.insertOne(pairs: Array<Pair<String, Any?>>, options: InsertOneOptions.() -> Unit = {}) = insertOne(Document(pairs.toMap()), InsertOneOptions().also(options))

/**
 * Maps each model to its bsonDocument, keeping list order.
 */
fun MongoCollection<Document>.insertMany(models: List<JsonModel>, options: InsertManyOptions.() -> Unit = {}) = insertMany(models.map { it.bsonDocument }, InsertManyOptions().also(options))

suspend fun AsyncMongoCollection<Document>.insertMany(models: List<JsonModel>, options: InsertManyOptions.() -> Unit = {}) = insertMany(models.map { it.bsonDocument }, InsertManyOptions().also(options))
