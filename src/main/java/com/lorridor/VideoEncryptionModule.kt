/*
 * Exposes promise-based calls to JavaScript under the name VideoEncryption: encrypting a file with
 * a Base64 key, generating a random key and key id, reading a plaintext prefix and metadata from
 * an encrypted file, and registering decryption keys. Every supplied key passes through decodeKey,
 * so a key of the wrong length rejects the call before any output is written or keys are
 * registered. Encryption streams the input into an EncryptedFileWriter, reading goes through
 * EncryptedVideoReader, and setKeys hands the decoded keys to KeyRegistry. Each method reports
 * failure as a rejection with a fixed code, except reader errors that carry their own code.
 */
package com.lorridor

import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.io.FileInputStream
import java.security.SecureRandom
import java.util.HashMap

class VideoEncryptionModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Memory use stays at one buffer of this size, however large the input file is.
   */
  private val BUFFER_SIZE = 1024 * 1024 // 1MB
  /**
   * Caps how many plaintext bytes readPlainHeader allocates and returns, whatever length
   * JavaScript asks for.
   */
  private val MAX_HEADER_BYTES = 64 * 1024

  private val random = SecureRandom()

  override fun getName() = "VideoEncryption"

  /**
   * A decoded length other than 32 throws, for example a 24-byte key given as 32 Base64
   * characters, and the calling method turns that into a rejection.
   */
  private fun decodeKey(keyBase64: String): ByteArray {
    val key = Base64.decode(keyBase64, Base64.DEFAULT)
    if (key.size != 32) {
      throw IllegalArgumentException("The key must be 32 bytes")
    }
    return key
  }

  @ReactMethod
  fun encryptFile(
    inputPath: String,
    outputPath: String,
    encryptionKeyBase64: String,
    keyIdHex: String,
    promise: Promise
  ) {
    val inputFile = File(inputPath)
    if (!inputFile.exists()) {
      promise.reject("FILE_NOT_FOUND", "Input file does not exist: $inputPath")
      return
    }

    try {
      val key = decodeKey(encryptionKeyBase64)
      FileInputStream(inputFile).use { inputStream ->
        val writer = EncryptedFileWriter(outputPath, key, keyIdHex)
        try {
          val buffer = ByteArray(BUFFER_SIZE)
          var bytesRead: Int
          // The last pass may fill only part of the buffer, so exactly bytesRead bytes are
          // written; the loop stops when read returns -1.
          while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            writer.write(buffer, 0, bytesRead)
          }
          writer.finish()
        } finally {
          writer.abort()
        }
      }
      promise.resolve(outputPath)
    } catch (e: Exception) {
      // Remove any partially written output
      File(outputPath).delete()
      promise.reject("ENCRYPTION_ERROR", "Failed to encrypt file: ${e.message}", e)
    }
  }

  @ReactMethod
  fun generateKey(promise: Promise) {
    try {
      // The key is returned as unwrapped Base64 and the 16-byte id as hex, the forms encryptFile
      // and setKeys take.
      val keyBytes = ByteArray(32).also { random.nextBytes(it) }
      val keyId = ByteArray(16).also { random.nextBytes(it) }

      val result = Arguments.createMap().apply {
        putString("keyId", VideoFileFormat.toHex(keyId))
        putString("key", Base64.encodeToString(keyBytes, Base64.NO_WRAP))
      }
      promise.resolve(result)
    } catch (e: Exception) {
      promise.reject("KEY_GENERATION_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun readPlainHeader(path: String, length: Double, promise: Promise) {
    try {
      EncryptedVideoReader(path).use { reader ->
        val byteCount = length.toInt().coerceIn(0, MAX_HEADER_BYTES)
        val buffer = ByteArray(byteCount)
        var read = 0
        // read may return fewer bytes than asked, so it is repeated until the buffer is full or
        // the stream ends; a shorter file gives a shorter headerBase64, since only the bytes read
        // are encoded.
        while (read < byteCount) {
          val count = reader.read(buffer, read, byteCount - read)
          if (count < 0) break
          read += count
        }

        val result = Arguments.createMap().apply {
          putInt("version", reader.version)
          // A missing key id is sent as an explicit JavaScript null rather than being left out of
          // the map.
          if (reader.keyId != null) putString("keyId", reader.keyId)
          else putNull("keyId")
          putDouble("plainSize", reader.size.toDouble())
          putString("headerBase64", Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP))
        }
        promise.resolve(result)
      }
    } catch (e: ErrorCodeException) {
      promise.reject(e.code, e.message, e)
    } catch (e: Exception) {
      promise.reject("DECRYPTION_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun setKeys(defaultKeyBase64: String?, keysById: ReadableMap, promise: Promise) {
    try {
      // A null default key is kept as null; a given one must decode to 32 bytes.
      val defaultKey = defaultKeyBase64?.let(::decodeKey)
      val map = HashMap<String, ByteArray>()
      val iterator = keysById.keySetIterator()
      while (iterator.hasNextKey()) {
        val id = iterator.nextKey()
        val keyBase64 = keysById.getString(id)
          ?: throw IllegalArgumentException("Keys must be given as id: base64")
        // Ids are lowercased so upper- and lower-case hex name the same entry; two ids differing
        // only in case leave the later key.
        map[id.lowercase()] = decodeKey(keyBase64)
      }
      // Reached only after every entry has decoded, so one bad entry rejects the call without
      // passing any keys on.
      KeyRegistry.setKeys(defaultKey, map)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("INVALID_KEYS", e.message, e)
    }
  }
}
