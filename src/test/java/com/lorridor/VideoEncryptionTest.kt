/*
 * Drives the VideoEncryption native module through AppDriver calls and checks the files it writes
 * byte by byte: key generation, the version 2 layout and its HMAC tag, reading back through
 * readPlainHeader, and the data source a registered video-player plug-in hands out. The helpers
 * build on one another: encrypt writes the shared original bytes, dataSource asks the plug-in
 * registry, and readAll and failureReason drive the DataSource it returns. Two tests build files
 * directly with AES/CTR and check EncryptedVideoReader and the counter arithmetic in
 * VideoFileFormat. Keys have to be installed with setKeys, or KeyRegistry.setKeys, before a file
 * is read.
 */
package com.lorridor

import android.net.Uri
import android.util.Base64
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import com.brentvatne.common.api.Source
import com.brentvatne.react.ReactNativeVideoManager
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.security.MessageDigest
import java.util.Random
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoEncryptionTest {
  @get:Rule
  val folder = TemporaryFolder()

  /**
   * Launched while the test instance is built, before any helper calls the module; JUnit builds
   * one instance per test, so each test gets its own driver.
   */
  private val driver = AppDriver().also { it.launch() }
  /**
   * Seeded, so every run encrypts the same bytes; 300,001 is 18,750 blocks of 16 plus one byte, so
   * the last CTR block is partial.
   */
  private val original = ByteArray(300_001).also { Random(7).nextBytes(it) }

  private fun generateKey(): ReadableMap = driver.call("VideoEncryption", "generateKey").value as ReadableMap

  private fun encrypt(key: ReadableMap): File {
    // newFile fails if the name already exists in the folder, so this helper can run only once per
    // test.
    val input = folder.newFile("clip.mp4").apply { writeBytes(original) }
    val output = File(folder.root, "clip.encrypted")
    // Arguments follow the module's order: source path, target path, base64 key, hex key id; the
    // promise resolves with the output path.
    val call = driver.call("VideoEncryption", "encryptFile", input.path, output.path, key.getString("key"), key.getString("keyId"))
    assertEquals(output.path, call.value)
    return output
  }

  private fun setKeys(defaultKey: String?, keys: Map<String, String>) = driver.call("VideoEncryption", "setKeys", defaultKey, keys)

  /** Asks the registered plug-in for a data source, as the player does for each source. */
  private fun dataSource(uri: String): DataSource? {
    val source = Source(Uri.parse(uri))
    // If a plug-in hands back this factory and it gets used, the AssertionError fails the test
    // instead of letting a read fall through silently.
    val fallback = DataSource.Factory { throw AssertionError("the player's own factory") }
    // The first plug-in that returns a factory claims the source; null means no plug-in claimed
    // it, so the player keeps its own factory.
    return ReactNativeVideoManager.getInstance().plugins.firstNotNullOfOrNull { it.overrideMediaDataSourceFactory(source, fallback) }?.createDataSource()
  }

  private fun DataSource.readAll(spec: DataSpec): ByteArray {
    // open returns the length the spec resolves to; it is checked below against the bytes actually
    // read.
    val expected = open(spec)
    val out = java.io.ByteArrayOutputStream()
    // 7000 is not a multiple of 16, so successive reads start at different offsets inside a cipher
    // block.
    val buffer = ByteArray(7000)
    while (true) {
      val n = read(buffer, 0, buffer.size)
      if (n < 0) break
      out.write(buffer, 0, n)
    }
    close()
    assertEquals(expected, out.size().toLong())
    return out.toByteArray()
  }

  /**
   * Returns the reason of the DataSourceException thrown by block; a block that completes fails
   * the test, and other exception types propagate.
   */
  private fun failureReason(block: () -> Unit): Int = try {
    block()
    throw AssertionError("no failure")
  } catch (e: DataSourceException) {
    e.reason
  }

  @Test
  fun generateKeyGivesAFreshKeyIdAndKey() {
    val first = generateKey()
    assertTrue(first.getString("keyId")!!.matches(Regex("[0-9a-f]{32}")))
    // Padded base64 of 32 bytes is 44 characters: 11 groups of 4 for ceil(32 / 3) = 11.
    assertEquals(44, first.getString("key")!!.length)
    assertEquals(32, Base64.decode(first.getString("key"), Base64.DEFAULT).size)
    val second = generateKey()
    assertNotEquals(first.getString("keyId"), second.getString("keyId"))
    assertNotEquals(first.getString("key"), second.getString("key"))
  }

  @Test
  fun anEncryptedFileReadsBackThroughTheModuleAndThePlayer() {
    val key = generateKey()
    val output = encrypt(key)

    // Version 2 layout: magic, key id, IV, ciphertext, then an HMAC-SHA256 tag over all before it.
    val bytes = output.readBytes()
    val keyBytes = Base64.decode(key.getString("key"), Base64.DEFAULT)
    // The 24 is the 8-byte magic plus the 16-byte key id; then come a 16-byte IV, ciphertext as
    // long as the plaintext because CTR adds no padding, and a 32-byte tag.
    assertEquals(24 + 16 + original.size + 32, bytes.size)
    assertEquals("BETAVID2", String(bytes, 0, 8, Charsets.US_ASCII))
    assertEquals(key.getString("keyId"), VideoFileFormat.toHex(bytes.copyOfRange(8, 24)))
    // The MAC key is the SHA-256 digest of the AES key, not the AES key itself.
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keyBytes), "HmacSHA256")) }
    assertArrayEquals(mac.doFinal(bytes.copyOfRange(0, bytes.size - 32)), bytes.copyOfRange(bytes.size - 32, bytes.size))

    assertNull(setKeys(null, mapOf(key.getString("keyId")!! to key.getString("key")!!)).errorCode)
    // Asks for the first 100 plaintext bytes; plainSize must equal original.size, the file length
    // minus its 88 bytes of framing.
    val header = driver.call("VideoEncryption", "readPlainHeader", output.path, 100).value as ReadableMap
    assertEquals(2, header.getInt("version"))
    assertEquals(key.getString("keyId"), header.getString("keyId"))
    assertEquals(original.size, header.getInt("plainSize"))
    assertArrayEquals(original.copyOf(100), Base64.decode(header.getString("headerBase64"), Base64.DEFAULT))

    // The player's part: only file://…/*.encrypted sources are claimed.
    assertNull(dataSource("file://${folder.root}/clip.mp4"))
    assertNull(dataSource("https://example.invalid/clip.encrypted"))
    val uri = Uri.fromFile(output)
    // 12,345 is 771 blocks and 9 bytes, so this range begins inside a block.
    assertArrayEquals(original.copyOfRange(12_345, 17_345), dataSource(uri.toString())!!.readAll(DataSpec(uri, 12_345, 5_000)))
    // Length -1 reads to the end, which from 299,999 is only the last 2 bytes.
    assertArrayEquals(original.copyOfRange(299_999, original.size), dataSource(uri.toString())!!.readAll(DataSpec(uri, 299_999, -1)))
    // A position one past the plaintext end fails at open with Media3's out-of-range reason.
    assertEquals(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE, failureReason { dataSource(uri.toString())!!.open(DataSpec(uri, original.size + 1L, -1)) })
    val missing = Uri.fromFile(File(folder.root, "missing.encrypted"))
    assertEquals(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND, failureReason { dataSource(missing.toString())!!.open(DataSpec(missing, 0, -1)) })
  }

  @Test
  fun aVersionOneFileReadsWithTheDefaultKey() {
    val key = ByteArray(32).also { Random(1).nextBytes(it) }
    val iv = ByteArray(16).also { Random(2).nextBytes(it) }
    val cipher = Cipher.getInstance("AES/CTR/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }
    // Version 1 layout: IV, ciphertext and a 32-byte trailer, with no magic and no key id.
    val file = folder.newFile("old.encrypted").apply { writeBytes(iv + cipher.doFinal(original) + ByteArray(32)) }

    // A version 1 file names no key id, so it has to be read with the default key.
    setKeys(Base64.encodeToString(key, Base64.NO_WRAP), emptyMap())
    val header = driver.call("VideoEncryption", "readPlainHeader", file.path, 64).value as ReadableMap
    assertEquals(1, header.getInt("version"))
    assertNull(header.getString("keyId"))
    assertEquals(original.size, header.getInt("plainSize"))
    assertArrayEquals(original.copyOf(64), Base64.decode(header.getString("headerBase64"), Base64.DEFAULT))
  }

  @Test
  fun badInputIsRejectedWithItsCodeAndLeavesNoOutput() {
    val key = generateKey()
    val input = folder.newFile("in.mp4").apply { writeBytes(original) }
    val output = File(folder.root, "out.encrypted")
    fun encrypt(from: File, keyBase64: String?, keyId: String?) =
      driver.call("VideoEncryption", "encryptFile", from.path, output.path, keyBase64, keyId).errorCode

    // Rejected in order: a missing source, a 16-byte key, a key id of odd length and a key id of
    // only two bytes.
    assertEquals("FILE_NOT_FOUND", encrypt(File(folder.root, "none.mp4"), key.getString("key"), key.getString("keyId")))
    assertEquals("ENCRYPTION_ERROR", encrypt(input, Base64.encodeToString(ByteArray(16), Base64.NO_WRAP), key.getString("keyId")))
    assertEquals("ENCRYPTION_ERROR", encrypt(input, key.getString("key"), "abc"))
    assertEquals("ENCRYPTION_ERROR", encrypt(input, key.getString("key"), "00ff"))
    // None of the failed calls leaves a file at the target path.
    assertFalse(output.exists())

    // No key for the file's key id; a file too short for a header; no file at all.
    assertEquals(null, encrypt(input, key.getString("key"), key.getString("keyId")))
    fun readHeader(path: String) = driver.call("VideoEncryption", "readPlainHeader", path, 16).errorCode
    // With every key cleared, the intact file just written can no longer be read.
    setKeys(null, emptyMap())
    assertEquals("KEY_MISSING", readHeader(output.path))
    // Ten bytes cannot hold even the 16-byte IV that starts either layout.
    assertEquals("INVALID_FILE", readHeader(folder.newFile("short.encrypted").apply { writeBytes(ByteArray(10)) }.path))
    assertEquals("FILE_NOT_FOUND", readHeader(File(folder.root, "none.encrypted").path))

    // With its key, a file cut before the tag is invalid. One bad key rejects the whole set; the
    // keys set before stay in force.
    setKeys(null, mapOf(key.getString("keyId")!! to key.getString("key")!!))
    // The first 50 bytes keep the 24-byte header, the IV and 10 ciphertext bytes, but no tag.
    assertEquals("INVALID_FILE", readHeader(folder.newFile("tagless.encrypted").apply { writeBytes(output.readBytes().copyOf(50)) }.path))
    assertEquals("INVALID_KEYS", setKeys(null, mapOf("00" to Base64.encodeToString(ByteArray(31), Base64.NO_WRAP))).errorCode)
    assertEquals("INVALID_KEYS", setKeys("not base64!", emptyMap()).errorCode)
    // The key set at the start of this block still opens the file after both rejected calls.
    assertEquals(null, readHeader(output.path))
  }

  @Test
  fun readsStartingInsideABlockMatchCtrWithTheCounterCarryingAcrossBytes() {
    // The IV's low bytes are all ff, so block counters carry through several bytes.
    val key = ByteArray(32).also { Random(3).nextBytes(it) }
    // The IV's low six bytes read ff ff ff ff ff fe: block 1 counts as ...ff, and block 2 carries
    // through all six bytes into byte 9, turning 0x11 into 0x12.
    val iv = ByteArray(16) { if (it < 10) 0x11 else 0xff.toByte() }
    iv[15] = 0xfe.toByte()
    val cipher = Cipher.getInstance("AES/CTR/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }
    // 1000 bytes is 62.5 blocks, so the last block is partial.
    val file = folder.newFile("carry.encrypted").apply { writeBytes(iv + cipher.doFinal(original.copyOf(1000)) + ByteArray(32)) }
    // Installs the default key on the registry directly, without going through the module.
    KeyRegistry.setKeys(key, emptyMap())

    EncryptedVideoReader(file.path).use { reader ->
      for ((position, length) in listOf(0 to 1000, 7 to 40, 31 to 17, 33 to 500, 999 to 10)) {
        reader.seek(position.toLong())
        val buffer = ByteArray(length)
        val n = reader.read(buffer, 0, length)
        // For (999, 10) the count is min(10, 1) = 1: a read stops at the plaintext end.
        assertEquals(minOf(length, 1000 - position), n)
        assertArrayEquals(original.copyOfRange(position, position + n), buffer.copyOf(n))
      }
      // Once every byte has been read, the next read returns -1.
      assertEquals(-1, reader.read(ByteArray(4), 0, 4))
    }
  }

  @Test
  fun counterArithmeticCarriesAndWraps() {
    val counter = ByteArray(16).also { it[14] = 0x01; it[15] = 0xff.toByte() }
    // 0x01ff + 1 = 0x0200: the carry moves from byte 15 into byte 14.
    assertArrayEquals(ByteArray(16).also { it[14] = 0x02; it[15] = 0x00 }, VideoFileFormat.advanceCounter(counter, 1))
    // 0x01ff + 0xffff = 0x0101fe, so the carry reaches byte 13.
    assertArrayEquals(ByteArray(16).also { it[13] = 0x01; it[14] = 0x01; it[15] = 0xfe.toByte() }, VideoFileFormat.advanceCounter(counter, 0xffff))
    // All ff bytes plus one wraps to all zeros.
    assertArrayEquals(ByteArray(16), VideoFileFormat.advanceCounter(ByteArray(16) { 0xff.toByte() }, 1))

    val blocks = ByteArray(32).also { it[30] = 0xff.toByte(); it[31] = 0xff.toByte() }
    // Offset 16 picks the second 16-byte counter: 0x00ffff + 1 = 0x010000 clears bytes 30 and 31
    // and sets byte 29, and the first counter stays untouched.
    VideoFileFormat.incrementCounter(blocks, 16)
    assertArrayEquals(ByteArray(32).also { it[29] = 0x01 }, blocks)
  }
}
