/*
 * The stand-in for a MongoDB server: mongo-java-server's in-memory backend, for the README's
 * example. It keeps nothing on disk and serves until stopped.
 */
package stubs

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

fun main(args: Array<String>) {
    val server = MongoServer(MemoryBackend())

    // The driver's default port, which mongodb() and mongodbAsync() use when given none
    server.bind("localhost", args.firstOrNull()?.toInt() ?: 27017)
    println("MongoDB stand-in (mongo-java-server, in memory) listening on ${server.localAddress}; stop it with Ctrl-C")
    Thread.currentThread().join()
}
