/*
 * Keeps the default key and the per-id keys together in one snapshot that each update replaces
 * whole.
 */
package com.lorridor

/**
 * Thread-safe registry for encryption keys
 * Manages both default and asset-specific keys
 */
object KeyRegistry {
    private class KeySnapshot(
        val defaultKey: ByteArray?,
        val keysById: Map<String, ByteArray>
    )

    @Volatile
    private var keySnapshot = KeySnapshot(defaultKey = null, keysById = emptyMap())

    fun getKey(id: String): ByteArray? = keySnapshot.keysById[id]

    fun getDefaultKey(): ByteArray? = keySnapshot.defaultKey

    fun setKeys(defaultKey: ByteArray?, keysById: Map<String, ByteArray>) {
        // toMap copies the caller's map, so later changes to it do not reach readers.
        keySnapshot = KeySnapshot(defaultKey, keysById.toMap())
    }
}
