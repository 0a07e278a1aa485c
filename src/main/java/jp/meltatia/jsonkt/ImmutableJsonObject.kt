package jp.meltatia.jsonkt

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Keeps its own copy of the given object and hands out copies of its values, so nothing outside
 * can change it.
 */
class ImmutableJsonObject(json: JsonObject) {
    private val json: JsonObject = json.deepCopy()

    operator fun get(key: String): JsonElement? = json.get(key)?.deepCopy()

    /**
     * The JSON text of the object, which bsonDocument parses.
     */
    override fun toString(): String = json.toString()
}

fun immutableJsonObjectOf(vararg pairs: Pair<String, JsonElement>): ImmutableJsonObject = ImmutableJsonObject(JsonObject().apply { pairs.forEach { add(it.first, it.second) } })
