/*
 * Runs the sending and the receiving side of the VideoTransfer module over loopback, both through
 * the one driver, and checks listing, a receive that re-encrypts, progress events, error codes and
 * cancellation. Sender videos are written with EncryptedFileWriter under one key and received
 * under another, and both keys are registered through VideoEncryption.setKeys when the instance is
 * built. A session needs prepareSender, then startSender with the shared secret, then connect;
 * events arrive under VideoTransferEvent and are filtered by their type. The last test drives
 * SecureChannel handshakes and frames directly over raw sockets.
 */
package com.lorridor

import android.util.Base64
import android.view.WindowManager
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.Random
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoTransferTest {
  @get:Rule
  val folder = TemporaryFolder()

  private val driver = AppDriver()
  /**
   * The launched activity is kept so the keep-awake test can read its window flags.
   */
  private val activity = driver.launch()
  /**
   * A fixed 32-byte secret holding bytes 0 to 31, used by both sides unless a test passes another.
   */
  private val secret = Base64.encodeToString(ByteArray(32) { it.toByte() }, Base64.NO_WRAP)
  private val senderKey = key(1)
  private val receiverKey = key(2)

  init {
    // Registers both keys so that files under either key id can be read back.
    driver.call("VideoEncryption", "setKeys", null, mapOf(senderKey.second to senderKey.first, receiverKey.second to receiverKey.first))
  }

  /**
   * Returns the base64 key first and the hex key id second; the id is drawn before the key from
   * one seeded Random, so each seed always yields the same pair.
   */
  private fun key(seed: Long): Pair<String, String> {
    val random = Random(seed)
    val id = ByteArray(16).also { random.nextBytes(it) }
    return Base64.encodeToString(ByteArray(32).also { random.nextBytes(it) }, Base64.NO_WRAP) to VideoFileFormat.toHex(id)
  }

  private fun video(name: String, size: Int): Pair<File, ByteArray> {
    // Content is seeded by its size, so two videos of equal size hold equal bytes.
    val plain = ByteArray(size).also { Random(size.toLong()).nextBytes(it) }
    val output = File(folder.root, "$name.encrypted")
    EncryptedFileWriter(output.path, Base64.decode(senderKey.first, Base64.DEFAULT), senderKey.second).apply {
      write(plain, 0, plain.size)
      finish()
    }
    return output to plain
  }

  /**
   * A null path stands for an entry with no local file; the list in the first test leaves it out.
   */
  private fun entry(key: String, file: File?) = mapOf("bucket" to "videos", "key" to key, "path" to file?.let { "file://${it.path}" })

  private fun startSender(vararg entries: Map<String, String?>): Int {
    // prepareSender comes first and returns the listening port; startSender then supplies the
    // secret.
    val prepared = driver.call("VideoTransfer", "prepareSender", entries.toList()).value as ReadableMap
    assertNull(driver.call("VideoTransfer", "startSender", secret).errorCode)
    return prepared.getInt("port")
  }

  private fun connect(port: Int, secret: String = this.secret) =
    driver.call("VideoTransfer", "connect", listOf("127.0.0.1"), port, secret, 5).errorCode

  /**
   * Events accumulate over the whole test, so callers compare counts or take the last match.
   */
  private fun transferEvents(type: String) = driver.events("VideoTransferEvent").map { it as ReadableMap }.filter { it.getString("type") == type }

  @Test
  fun aVideoGoesFromTheSenderToTheReceiverReEncrypted() {
    val (first, plain) = video("first", 700_003)
    val (second, _) = video("second", 1_000)
    val port = startSender(entry("first", first), entry("second", second), entry("pathless", null))
    assertNull(connect(port))
    // No request is sent until the sender reports the peer.
    driver.waitFor { transferEvents("peerConnected").isNotEmpty() }

    val listed = driver.call("VideoTransfer", "list").value as ReadableArray
    // Sizes are plaintext lengths, not encrypted file lengths, and the pathless entry is absent.
    assertEquals(listOf("first" to 700_003, "second" to 1_000), (0 until listed.size()).map { listed.getMap(it)!!.getString("key") to listed.getMap(it)!!.getInt("size") })
    assertTrue(driver.call("VideoTransfer", "probe", 1_000_000).value as Double > 0)

    val target = File(folder.root, "received.encrypted")
    // Takes bucket, key, target URI and the receiver's key and key id; the copy ends up under the
    // receiver's key id, not the sender's.
    val received = driver.call("VideoTransfer", "receive", "videos", "first", "file://${target.path}", receiverKey.first, receiverKey.second)
    assertEquals(700_003, (received.value as ReadableMap).getInt("size"))
    assertEquals(700_003, transferEvents("receiveProgress").last().getInt("received"))
    // The sender's events can trail the receiver's result, so fileSent is awaited.
    driver.waitFor { transferEvents("fileSent").isNotEmpty() }
    assertEquals(1, transferEvents("fileStarted").size)
    assertEquals(700_003, transferEvents("fileProgress").last().getInt("sent"))
    EncryptedVideoReader(target.path).use { reader ->
      assertEquals(receiverKey.second, reader.keyId)
      val copy = ByteArray(plain.size)
      var read = 0
      // A read can return fewer bytes than asked for, so the loop runs until the buffer is full.
      while (read < copy.size) read += reader.read(copy, read, copy.size - read)
      assertArrayEquals(plain, copy)
    }
    // No .part file beside the target remains after a completed receive.
    assertFalse(File("${target.path}.part").exists())

    assertNull(driver.call("VideoTransfer", "disconnect").errorCode)
    driver.waitFor { transferEvents("peerDisconnected").isNotEmpty() }
    // A disconnect asked for locally carries no code, unlike the CANCELLED one when the sender
    // stops.
    assertFalse(transferEvents("peerDisconnected").single().toHashMap().containsKey("code"))
    assertNull(driver.call("VideoTransfer", "stopSender").errorCode)
  }

  @Test
  fun failuresComeBackWithTheirCodes() {
    // Before any connect, requests fail with CONNECTION_LOST.
    assertEquals("CONNECTION_LOST", driver.call("VideoTransfer", "list").errorCode)
    // Binding port 0 and closing at once yields a port with nothing listening.
    val closedPort = ServerSocket(0).use { it.localPort }
    assertEquals("UNREACHABLE", connect(closedPort))

    val (big, _) = video("big", 48_000_000)
    val port = startSender(entry("big", big))
    // A 32-byte secret other than the sender's; the mismatch comes back as UNREACHABLE, with a
    // message naming the address.
    val wrongSecret = driver.call("VideoTransfer", "connect", listOf("127.0.0.1"), port, Base64.encodeToString(ByteArray(32), Base64.NO_WRAP), 5)
    assertEquals("UNREACHABLE" to "Could not reach the other phone: the device at 127.0.0.1 is not the other phone",
      wrongSecret.errorCode to wrongSecret.errorMessage)
    assertNull(connect(port))

    // An unknown video leaves the session usable.
    val target = File(folder.root, "target.encrypted").apply { writeText("kept") }
    fun receive(key: String) = driver.host.call("VideoTransfer", "receive",
      org.json.JSONArray(listOf("videos", key, target.path, receiverKey.first, receiverKey.second)))
    assertEquals("REMOTE_NOT_FOUND", receive("unknown").also { driver.waitFor { it.settled } }.errorCode)
    // The session still answers list after the failed receive.
    assertEquals(1, (driver.call("VideoTransfer", "list").value as ReadableArray).size())

    // Cancelled mid-way: the target stays as it was and no part file is left.
    driver.host.addEventListener { _, event ->
      if ((event as ReadableMap).getString("type") == "receiveProgress") driver.host.call("VideoTransfer", "cancelReceive", org.json.JSONArray())
    }
    val running = receive("big")
    driver.waitFor { running.settled }
    assertEquals("CANCELLED", running.errorCode)
    assertEquals("kept", target.readText())
    assertFalse(File("${target.path}.part").exists())

    // Stopping the sender ends its session.
    assertNull(connect(port))
    // Counts earlier disconnect events so that only the one caused by stopSender is awaited.
    val ended = transferEvents("peerDisconnected").size
    driver.call("VideoTransfer", "stopSender")
    driver.waitFor { transferEvents("peerDisconnected").size > ended }
    assertEquals("CANCELLED", transferEvents("peerDisconnected").last().getString("code"))
    assertEquals("CONNECTION_LOST", driver.call("VideoTransfer", "list").errorCode)
  }

  @Test
  fun setKeepAwakeSetsAndClearsTheFlagOnTheRunningActivity() {
    val flag = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
    driver.call("VideoTransfer", "setKeepAwake", true)
    assertTrue(flag())
    driver.call("VideoTransfer", "setKeepAwake", false)
    assertFalse(flag())
  }

  @Test
  fun aListLongerThanOneFrameArrivesWhole() {
    val (file, _) = video("one", 10)
    // 205 entries all point at the same 10-byte file, and keys v0 to v204 have to come back
    // complete and in order.
    val port = startSender(*Array(205) { entry("v$it", file) })
    assertNull(connect(port))
    val listed = driver.call("VideoTransfer", "list").value as ReadableArray
    assertEquals((0 until 205).map { "v$it" }, (0 until listed.size()).map { listed.getMap(it)!!.getString("key") })
  }

  @Test
  fun handshakeAuthenticatesBothWaysAndFramesOpenOnlyWithinBounds() {
    val secretBytes = Base64.decode(secret, Base64.DEFAULT)
    // A cached pool gives each server handshake its own thread.
    val pool = Executors.newCachedThreadPool()
    ServerSocket(0).use { listener ->
      fun pair(serverSecret: ByteArray, client: (TransferSocket) -> Any?): Pair<Result<SecureChannel>, Result<Any?>> {
        // The server side blocks in accept on the pool while the client connects from the test
        // thread; both outcomes are returned.
        val server = pool.submit(Callable { runCatching { SecureChannel.serverHandshake(TransferSocket(listener.accept()), serverSecret) } })
        val peer = runCatching { client(TransferSocket(Socket("127.0.0.1", listener.localPort))) }
        return server.get() to peer
      }
      // Reads the TransferException code; a result that did not fail breaks the cast, and so the
      // test.
      fun code(result: Result<*>) = (result.exceptionOrNull() as TransferException).code

      // A client with another secret finds the server out; a client that proves no secret is refused.
      val (_, wrongClient) = pair(secretBytes) { SecureChannel.clientHandshake(it, ByteArray(32)) }
      // The client holding the wrong secret detects the server's proof and fails with WRONG_PEER.
      assertEquals("WRONG_PEER", code(wrongClient))
      // This client sends the magic and 16 zero bytes, reads 48 bytes, then answers with 32 zero
      // bytes; the server refuses it.
      val (refused, _) = pair(secretBytes) { it.write(VideoTransferHeader.MAGIC + ByteArray(16)); it.readFully(48); it.write(ByteArray(32)) }
      assertEquals("WRONG_PEER", code(refused))
      val (strange, _) = pair(secretBytes) { it.write("XXXX".toByteArray() + ByteArray(16)) }
      assertEquals("WRONG_PEER", code(strange))

      // Both ends agree: frames open in either direction, up to the largest size.
      val (server, client) = pair(secretBytes) { SecureChannel.clientHandshake(it, secretBytes) }
      val serverChannel = server.getOrThrow()
      val clientChannel = client.getOrThrow() as SecureChannel
      // The payload of 1,048,640 - 17 bytes is the largest the test sends, and it has to arrive
      // intact.
      val largest = ByteArray(1048640 - 17) { it.toByte() }
      clientChannel.sendFrame(16, largest)
      assertArrayEquals(largest, serverChannel.receiveFrame().payload)
      // The third argument cuts the payload to its first 3 bytes, so only NOT arrives.
      serverChannel.sendFrame(20, "NOT_FOUND".toByteArray(), 3)
      assertEquals("NOT", String(clientChannel.receiveFrame().payload))
      clientChannel.close()
      serverChannel.close()

      // Raw frames: a size too small or too large, and a frame that does not open.
      for (frame in listOf(byteArrayOf(0, 0, 0, 16), byteArrayOf(0, 0x10, 0, 0x41), byteArrayOf(0, 0, 0, 20) + ByteArray(20))) {
        val (opened, _) = pair(secretBytes) { socket ->
          SecureChannel.clientHandshake(socket, secretBytes)
          socket.write(frame)
        }
        assertEquals("PROTOCOL", code(runCatching { opened.getOrThrow().receiveFrame() }))
      }
    }
    // Shuts the pool down once the listener has closed.
    pool.shutdown()
  }
}
