/*
 * Checks every helper through both a blocking and a coroutine client that share one in-memory
 * server on a bound local address. The companion object starts that server once for the class and
 * shuts it down after all tests. JUnit builds a new instance for each test, so each test gets
 * fresh clients on the "test.people" collection. After each test, the database is dropped and both
 * clients are closed. Most tests write through one client and read through the other, or compare
 * both paths, using names() as the common check.
 */
package jp.meltatia.jsonkt

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import jp.meltatia.jsonkt.delegation.JsonModel
import kotlinx.coroutines.experimental.runBlocking
import org.bson.Document
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/**
 * Runs the library against mongo-java-server, the in-memory MongoDB stand-in, started in-process.
 */
class JsonKtTest {
    /**
     * The public single-argument constructor is what the reflective findOneAndParse and
     * findAndParse look up.
     */
    class Person(json: ImmutableJsonObject) : JsonModel(json)

    /**
     * getConstructor finds only public constructors, so this private one makes the parse helpers
     * throw NoSuchMethodException.
     */
    class Hidden private constructor(json: ImmutableJsonObject) : JsonModel(json)

    companion object {
        private val server = MongoServer(MemoryBackend())
        /**
         * Every client in every test connects to the host and port this bind returns.
         */
        private val address = server.bind()

        @AfterClass @JvmStatic
        fun stopServer() = server.shutdownNow()
    }

    private val client = mongodb(address.hostString, address.port)
    private val asyncClient = mongodbAsync(address.hostString, address.port)
    private val sync = client.database("test").collection("people")
    private val async = asyncClient.database("test").collection("people")

    /**
     * Age is a Long; a value that does not fit in an Int, such as 5000000000, is stored as Int64
     * once the JSON is parsed into a Document.
     */
    private fun person(name: String, age: Long) = Person(immutableJsonObjectOf("name" to JsonPrimitive(name), "age" to JsonPrimitive(age)))

    /**
     * Names are read straight from the driver in ascending order, so checks do not depend on
     * insertion order.
     */
    private fun names() = sync.find().sort(Document("name", 1)).map { it.getString("name") }.toList()

    @After
    fun dropDatabase() {
        // The drop goes through the blocking client, so it has to come before that client is
        // closed.
        client.database("test").drop()
        client.close()
        asyncClient.close()
    }

    @Test
    fun connect() {
        sync.insertOne(arrayOf<Pair<String, Any?>>("name" to "a"))
        runBlocking { async.insertOne(arrayOf<Pair<String, Any?>>("name" to "b")) }

        // The documents written by the two clients end up in the same collection.
        assertEquals(listOf("a", "b"), names())
    }

    @Test
    fun insert() {
        sync.insertOne(person("a", 1))
        // The repeated "name" key leaves "b" in the first key position, with "x" discarded.
        sync.insertOne(arrayOf<Pair<String, Any?>>("name" to "x", "age" to 2, "name" to "b"))
        sync.insertMany(listOf(person("c", 3), person("d", 4)))
        runBlocking {
            async.insertOne(person("e", 5))
            async.insertOne(arrayOf<Pair<String, Any?>>("name" to "f", "age" to 6))
            async.insertMany(listOf(person("g", 7), person("h", 8)))
        }

        // This covers the eight names written through the single-document, pair and list overloads
        // of both clients.
        assertEquals(listOf("a", "b", "c", "d", "e", "f", "g", "h"), names())
        // A repeated key keeps its last value, at its first position
        assertEquals(listOf("name", "age"), sync.find(Document("name", "b")).first()!!.keys.drop(1))
    }

    @Test
    fun findOneAndParseJson() {
        sync.insertMany(listOf(person("a", 1), person("b", 5000000000)))

        // The filter matches the Int64 value, so it finds b.
        assertEquals("b", sync.findOneAndParseJson(Document("age", 5000000000))!!["name"]!!.asString)
        // With no filter, the test expects the first inserted document.
        assertEquals("a", sync.findOneAndParseJson()!!["name"]!!.asString)
        assertNull(sync.findOneAndParseJson(Document("name", "z")))
        runBlocking {
            val found = async.findOneAndParseJson(Document("name", "b"))!!
            // An Int64 field comes back as a plain number, not as {"$numberLong": ...}
            assertEquals(5000000000, found["age"]!!.asLong)
            assertEquals("a", async.findOneAndParseJson()!!["name"]!!.asString)
            assertNull(async.findOneAndParseJson(Document("name", "z")))
        }
    }

    @Test
    fun findAndParseJson() {
        sync.insertMany(listOf(person("a", 1), person("b", 2), person("c", 3)))

        // A descending age sort with limit 2 keeps c (3) and b (2), dropping a (1).
        assertEquals(listOf("c", "b"), sync.findAndParseJson { sort(Document("age", -1)).limit(2) }.map { it["name"]!!.asString })
        assertEquals(emptyList<ImmutableJsonObject>(), sync.findAndParseJson(Document("name", "z")))
        runBlocking {
            assertEquals(listOf("c", "b"), async.findAndParseJson { sort(Document("age", -1)).limit(2) }.map { it["name"]!!.asString })
            assertEquals(emptyList<ImmutableJsonObject>(), async.findAndParseJson(Document("name", "z")))
        }
    }

    @Test
    fun findAndParseModels() {
        sync.insertMany(listOf(person("a", 1), person("b", 2), person("c", 3)))

        assertEquals(2, sync.findOneAndParse<Person>(Document("name", "b"))!!.json["age"]!!.asInt)
        assertEquals(listOf("c", "b"), sync.findAndParse<Person> { sort(Document("age", -1)).limit(2) }.map { it.json["name"]!!.asString })
        runBlocking {
            assertEquals(2, async.findOneAndParse<Person>(Document("name", "b"))!!.json["age"]!!.asInt)
            // limit(1) with no sort is expected to return the first inserted person.
            assertEquals(listOf("a"), async.findAndParse<Person> { limit(1) }.map { it.json["name"]!!.asString })
        }
        try {
            // fail() runs only if no exception was thrown.
            sync.findOneAndParse<Hidden>()
            fail()
        } catch (e: NoSuchMethodException) {
        }
    }

    @Test
    fun update() {
        sync.insertMany(listOf(person("a", 1), person("b", 1), person("c", 1)))
        // The model's JSON is already a $set operator, which exercises the model overloads of
        // updateOne and updateMany.
        val setAge = { age: Int -> Person(immutableJsonObjectOf("\$set" to JsonObject().apply { addProperty("age", age) })) }

        assertEquals(1, sync.updateOne(Document("name", "a"), "\$set" to Document("age", 2)).modifiedCount)
        // After a was changed, only b and c still have age 1, so two documents are modified and
        // set to 3.
        assertEquals(2, sync.updateMany(Document("age", 1), setAge(3)).modifiedCount)
        runBlocking {
            assertEquals(1, async.updateOne(Document("name", "b"), setAge(4)).modifiedCount)
            // $ne "a" matches b (4) and c (3), and both become 5.
            assertEquals(2, async.updateMany(Document("name", Document("\$ne", "a")), "\$set" to Document("age", 5)).modifiedCount)
        }

        // getInteger works because every $set wrote an Int, giving a=2, b=5 and c=5.
        assertEquals(listOf(2, 5, 5), sync.find().sort(Document("name", 1)).map { it.getInteger("age") }.toList())
    }

    @Test
    fun delete() {
        sync.insertMany(listOf(person("a", 1), person("b", 1), person("c", 2), person("d", 2), person("e", 3), person("f", 3), person("g", 4), person("h", 4)))

        // Ages pair up as 1,1,2,2,3,3,4,4, so deleteOne removes only one of a or b.
        assertEquals(1, sync.deleteOne(Document("age", 1)).deletedCount)
        assertEquals(2, sync.deleteMany(Document("age", 2)).deletedCount)
        runBlocking {
            assertEquals(1, async.deleteOne(Document("age", 1)).deletedCount)
            assertEquals(2, async.deleteMany(Document("age", 3)).deletedCount)
            // Only g and h are left, so removeAll deletes two documents.
            assertEquals(2, async.removeAll().deletedCount)
        }
        sync.insertMany(listOf(person("i", 5), person("j", 6)))
        assertEquals(2, sync.removeAll().deletedCount)
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun contains() {
        sync.insertOne(person("a", 1))

        assertTrue(sync.contains(Document("name", "a")))
        assertFalse(sync.contains(Document("name", "z")))
        runBlocking {
            assertTrue(async.contains(Document("name", "a")))
            assertFalse(async.contains(Document("name", "z")))
            try {
                // The server rejects the unknown top-level operator, and the callback error is
                // rethrown from the suspended call as a MongoException.
                async.contains(Document("\$unknown", 1))
                fail()
            } catch (e: com.mongodb.MongoException) {
            }
        }
    }
}
