// Stand-in for React Native's bridge data types (Arguments, Readable/Writable maps and arrays). The
// real WritableNativeMap is JNI code; here maps and arrays are backed by Java collections, numbers
// are held as Double the way the bridge hands them over, and toString() gives JSON.
package com.facebook.react.bridge

import org.json.JSONArray
import org.json.JSONObject

interface ReadableMapKeySetIterator {
  fun hasNextKey(): Boolean

  fun nextKey(): String
}

interface ReadableMap {
  fun getString(name: String): String?

  fun getBoolean(name: String): Boolean

  fun getInt(name: String): Int

  fun keySetIterator(): ReadableMapKeySetIterator

  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)

  fun putInt(key: String, value: Int)

  fun putDouble(key: String, value: Double)

  fun putBoolean(key: String, value: Boolean)

  fun putNull(key: String)

  fun putArray(key: String, value: ReadableArray?)
}

interface ReadableArray {
  fun size(): Int

  fun getMap(index: Int): ReadableMap?

  fun getString(index: Int): String?
}

interface WritableArray : ReadableArray {
  fun pushString(value: String?)

  fun pushMap(value: ReadableMap?)
}

open class WritableNativeMap : WritableMap {
  internal val values = LinkedHashMap<String, Any?>()

  override fun getString(name: String): String? = values[name] as String?

  override fun getBoolean(name: String): Boolean = values[name] as Boolean

  override fun getInt(name: String): Int = (values[name] as Number).toInt()

  override fun keySetIterator(): ReadableMapKeySetIterator {
    val keys = values.keys.toList().iterator()
    return object : ReadableMapKeySetIterator {
      override fun hasNextKey() = keys.hasNext()

      override fun nextKey() = keys.next()
    }
  }

  /**
   * Nested maps and arrays come back as WritableNativeMap and WritableNativeArray objects in this
   * stub, whereas React Native's toHashMap turns them into HashMap and ArrayList.
   */
  override fun toHashMap(): HashMap<String, Any?> = HashMap(values)

  override fun putString(key: String, value: String?) {
    values[key] = value
  }

  override fun putInt(key: String, value: Int) {
    values[key] = value.toDouble()
  }

  override fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  override fun putBoolean(key: String, value: Boolean) {
    values[key] = value
  }

  override fun putNull(key: String) {
    values[key] = null
  }

  /**
   * This stub stores any ReadableArray as it is, while React Native's WritableNativeMap accepts
   * only its own native arrays and rejects other ReadableArray types.
   */
  override fun putArray(key: String, value: ReadableArray?) {
    values[key] = value
  }

  override fun toString(): String = toJson(this).toString()
}

open class WritableNativeArray : WritableArray {
  internal val values = ArrayList<Any?>()

  override fun size(): Int = values.size

  override fun getMap(index: Int): ReadableMap? = values[index] as ReadableMap?

  override fun getString(index: Int): String? = values[index] as String?

  override fun pushString(value: String?) {
    values.add(value)
  }

  override fun pushMap(value: ReadableMap?) {
    values.add(value)
  }

  override fun toString(): String = toJson(this).toString()
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = WritableNativeMap()

  @JvmStatic
  fun createArray(): WritableArray = WritableNativeArray()

  /** What the bridge makes of a JavaScript value: objects become maps, arrays become arrays. */
  @JvmStatic
  fun fromJson(value: Any?): Any? = when (value) {
    is JSONObject -> WritableNativeMap().also { map ->
      value.keys().forEach { key -> map.values[key] = fromJson(value.get(key)) }
    }
    is JSONArray -> WritableNativeArray().also { array ->
      for (i in 0 until value.length()) array.values.add(fromJson(value.get(i)))
    }
    is Number -> value.toDouble()
    JSONObject.NULL -> null
    else -> value
  }
}

internal fun toJson(value: Any?): Any? = when (value) {
  is WritableNativeMap -> JSONObject().also { json -> value.values.forEach { (key, item) -> json.put(key, toJson(item) ?: JSONObject.NULL) } }
  is WritableNativeArray -> JSONArray().also { json -> value.values.forEach { json.put(toJson(it) ?: JSONObject.NULL) } }
  is Double -> if (value == Math.floor(value) && !value.isInfinite() && Math.abs(value) < 1e15) value.toLong() else value
  else -> value
}
