package jp.meltatia.jsonkt.delegation

import jp.meltatia.jsonkt.ImmutableJsonObject

/**
 * The base of a caller's model. findOneAndParse and findAndParse build a model through its public
 * constructor taking one ImmutableJsonObject.
 */
abstract class JsonModel(val json: ImmutableJsonObject)
