/*
 * Creates synchronous and asynchronous MongoDB clients from an optional host and port plus a
 * caller-supplied options lambda, and adds short extension functions that reach databases and
 * collections of plain BSON Documents. A JsonModel becomes storable by parsing its JSON text into
 * a Document.
 */
package jp.meltatia.jsonkt

import com.mongodb.ConnectionString
import com.mongodb.MongoClient
import com.mongodb.MongoClientOptions
import com.mongodb.MongoClientSettings
import com.mongodb.ServerAddress
import com.mongodb.client.MongoCollection
import com.mongodb.client.MongoDatabase
import jp.meltatia.jsonkt.delegation.JsonModel
import org.bson.Document
import org.litote.kmongo.KMongo

/**
 * Parses the model's JSON text again on every access, so each read returns a new Document that
 * reflects the model's current json.
 */
internal val JsonModel.bsonDocument: Document
    get() = Document.parse(json.toString())

fun mongodb(host: String? = null, port: Int? = null, builder: MongoClientOptions.Builder.() -> Unit = {}): MongoClient {
    val address = if (port != null) ServerAddress(host, port) else ServerAddress(host)
    // The caller's lambda runs on a fresh builder, so its settings are the only options the client
    // gets.
    val settings = MongoClientOptions.builder().apply(builder).build()

    return KMongo.createClient(listOf(address), settings)
}

fun mongodbAsync(host: String? = null, port: Int? = null, builder: MongoClientSettings.Builder.() -> Unit = {}): com.mongodb.async.client.MongoClient {
    val settings = MongoClientSettings.builder().apply {
        // The caller's lambda must run before the connection string is applied, or the override
        // below would not take effect.
        builder()

        // The host and port always override whatever connection string the builder set
        if (port != null) {
            applyConnectionString(ConnectionString("mongodb://${ServerAddress(host, port)}"))
        } else {
            applyConnectionString(ConnectionString("mongodb://${ServerAddress(host)}"))
        }
    }.build()

    return org.litote.kmongo.async.KMongo.createClient(settings)
}

/**
 * Thin aliases over the driver getters, so call sites read as
 * client.database(name).collection(name).
 */
fun MongoClient.database(name: String): MongoDatabase = getDatabase(name)

fun com.mongodb.async.client.MongoClient.database(name: String): com.mongodb.async.client.MongoDatabase = getDatabase(name)

fun MongoDatabase.collection(name: String): MongoCollection<Document> = getCollection(name)

fun com.mongodb.async.client.MongoDatabase.collection(name: String): com.mongodb.async.client.MongoCollection<Document> = getCollection(name)
