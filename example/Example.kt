/*
 * Runs the same book records through a blocking client and then a coroutine client against the
 * "example" database's "books" collection. Book is a read-only view over an ImmutableJsonObject,
 * and book() builds one from a title and a page count. The blocking section inserts, queries,
 * updates, checks, deletes and finally empties the collection. The async section then starts from
 * that empty collection, inserts one book, reads it back and clears it again. The blocking client
 * is closed by use; the async client is closed explicitly after runBlocking returns.
 */
package example

import com.google.gson.JsonPrimitive
import jp.meltatia.jsonkt.ImmutableJsonObject
import jp.meltatia.jsonkt.collection
import jp.meltatia.jsonkt.contains
import jp.meltatia.jsonkt.database
import jp.meltatia.jsonkt.deleteOne
import jp.meltatia.jsonkt.delegation.JsonModel
import jp.meltatia.jsonkt.findAndParse
import jp.meltatia.jsonkt.findAndParseJson
import jp.meltatia.jsonkt.findOneAndParseJson
import jp.meltatia.jsonkt.immutableJsonObjectOf
import jp.meltatia.jsonkt.insertMany
import jp.meltatia.jsonkt.insertOne
import jp.meltatia.jsonkt.mongodb
import jp.meltatia.jsonkt.mongodbAsync
import jp.meltatia.jsonkt.removeAll
import jp.meltatia.jsonkt.updateOne
import kotlinx.coroutines.experimental.runBlocking
import org.bson.Document

/**
 * Each getter reads the stored JSON again on every call, and !! throws if the field is absent.
 */
class Book(json: ImmutableJsonObject) : JsonModel(json) {
    val title: String get() = json["title"]!!.asString
    val pages: Int get() = json["pages"]!!.asInt
}

fun book(title: String, pages: Int) = Book(immutableJsonObjectOf("title" to JsonPrimitive(title), "pages" to JsonPrimitive(pages)))

/**
 * Host and port come from the arguments when given, else the driver's default address.
 */
fun main(args: Array<String>) {
    val host = args.getOrNull(0)
    // A port argument that is not a number throws NumberFormatException before any connection is
    // made.
    val port = args.getOrNull(1)?.toInt()

    mongodb(host, port).use { client ->
        val books = client.database("example").collection("books")

        books.insertMany(listOf(book("Kotlin", 320), book("MongoDB", 250)))
        // Pages is passed as a Long here, while the Book inserts carry Gson numbers.
        books.insertOne(arrayOf<Pair<String, Any?>>("title" to "Gson", "pages" to 120L))
        // Sorting on pages ascending gives Gson (120), MongoDB (250), Kotlin (320).
        println("findAndParseJson: ${books.findAndParseJson { sort(Document("pages", 1)) }}")
        println("findOneAndParseJson: ${books.findOneAndParseJson(Document("title", "MongoDB"))}")
        // Only Kotlin (320) and MongoDB (250) pass the $gt 200 filter.
        println("findAndParse: ${books.findAndParse<Book>(Document("pages", Document("\$gt", 200))).map { "${it.title} (${it.pages} pages)" }}")
        println("updateOne: ${books.updateOne(Document("title", "Gson"), "\$set" to Document("pages", 150))}")
        // This is true only because the updateOne above already set Gson's pages to 150.
        println("contains Gson of 150 pages: ${books.contains(Document("title", "Gson").append("pages", 150))}")
        println("deleteOne: ${books.deleteOne(Document("title", "Kotlin"))}")
        println("removeAll: ${books.removeAll()}")
    }

    val client = mongodbAsync(host, port)
    runBlocking {
        val books = client.database("example").collection("books")

        books.insertOne(book("Coroutines", 180))
        println("async findOneAndParseJson: ${books.findOneAndParseJson(Document("title", "Coroutines"))}")
        println("async removeAll: ${books.removeAll()}")
    }
    client.close()
}
