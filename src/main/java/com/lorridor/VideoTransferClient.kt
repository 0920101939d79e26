/*
 * Connects to the other phone, checks its identity through the SecureChannel handshake in connect,
 * and then runs requests over that one channel. Each request sends a frame of a given type and
 * reads reply frames until the type that ends it. Any other type is rejected as a protocol error.
 * Every public request goes through runRequest. Because of that, once cancel has closed the
 * channel from another thread, the failure of the blocked read is reported as a cancellation.
 * Downloads are written through EncryptedFileWriter to a ".part" file, which is renamed onto the
 * target only after all of the bytes have arrived and been finished.
 */
package com.lorridor

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Receiving side of a transfer.
 * It is created by [connect], which runs the handshake over the socket.
 *
 * cancel() aborts an operation that is in progress from another thread.
 */
class VideoTransferClient private constructor(private val connection: SecureChannel) {
  /**
   * Written by cancel on one thread and read by runRequest on the thread doing the request, so it
   * must be volatile for the write to be seen.
   */
  @Volatile
  private var cancelled = false

  /** Aborts the running operation. */
  fun cancel() {
    // The flag is set before the channel is closed, so when the close makes a pending read throw,
    // runRequest already sees it.
    cancelled = true
    connection.close()
  }

  /** Sends a closing frame and closes the channel. */
  fun close() {
    // A peer that has already gone makes the send fail; ignoring that still lets the channel be
    // closed below.
    try {
      // 127: close
      connection.sendFrame(127)
    } catch (error: IOException) {
      // the connection is gone anyway
    }
    connection.close()
  }

  /** Asks the other phone for its videos. */
  fun listRemoteFiles(): List<VideoTransferRemoteFile> =
      runRequest { readRemoteFiles() }

  /** Measures the transfer speed in bytes/s. */
  fun measureThroughput(probeBytes: Int): Double =
      runRequest { measureProbe(probeBytes) }

  /**
   * Downloads one video into [path].
   * [encryptionKey]/[keyIdHex] are handed to the writer of the file on this phone.
   */
  fun downloadVideo(
      bucket: String,
      key: String,
      path: String,
      encryptionKey: ByteArray,
      keyIdHex: String,
      progress: (bytesWritten: Long, total: Long) -> Unit
  ): Long =
      runRequest { downloadFile(bucket, key, path, encryptionKey, keyIdHex, progress) }

  /**
   * Any exception thrown after cancel has set the flag becomes TransferException.cancelled(), even
   * one that had another cause. Without cancel, the exception is rethrown unchanged.
   */
  private fun <T> runRequest(block: () -> T): T {
    try {
      return block()
    } catch (error: Exception) {
      if (cancelled) {
        throw TransferException.cancelled()
      }
      throw error
    }
  }

  private fun readRemoteFiles(): ArrayList<VideoTransferRemoteFile> {
    // 1: list request
    connection.sendFrame(1)
    val remoteFiles = ArrayList<VideoTransferRemoteFile>()
    // The list can arrive across several type 2 frames; their entries are appended in order until
    // type 3 ends the list.
    while (true) {
      val frame = connection.receiveFrame()
      // 3: end of the list, 2: part of the list
      if (frame.type == 3.toByte()) {
        return remoteFiles
      }
      if (frame.type != 2.toByte()) {
        throw TransferException.protocolError("type ${frame.type} inside a list")
      }
      val array = try {
        JSONArray(String(frame.payload, Charsets.UTF_8))
      } catch (error: Exception) {
        throw TransferException.protocolError("a list that is not a list")
      }
      for (i in 0 until array.length()) {
        // Entries that are not objects, or that lack a string bucket, a string key or a numeric
        // size, are skipped without failing the list. toLong truncates a fractional size, so 12.7
        // becomes 12.
        val item = array.optJSONObject(i) ?: continue
        val bucket = item.opt("bucket") as? String ?: continue
        val key = item.opt("key") as? String ?: continue
        val size = item.opt("size") as? Number ?: continue
        remoteFiles.add(VideoTransferRemoteFile(bucket, key, size.toLong()))
      }
    }
  }

  private fun measureProbe(probeBytes: Int): Double {
    // Keeps the request between 1 byte and 16 MiB, so 0 becomes 1 and 20000000 becomes 16777216.
    val size = probeBytes.coerceIn(1, 16777216)

    // The timer starts before the request is sent, so the measured time includes the round trip
    // and not only the data.
    val started = System.nanoTime()
    // 4: probe request carrying the size as 4 bytes
    connection.sendFrame(4, ByteArray(4).also { it.writeBigEndian(size.toLong(), offset = 0, byteCount = 4) })
    var received = 0L
    while (true) {
      val frame = connection.receiveFrame()
      // 6: end of the probe, 5: probe data
      if (frame.type == 6.toByte()) {
        break
      }
      if (frame.type != 5.toByte()) {
        throw TransferException.protocolError("type ${frame.type} inside a probe")
      }
      // Only payload lengths are counted; the content of a probe is never looked at.
      received += frame.payloadLength
    }
    if (received != size.toLong()) {
      throw TransferException.protocolError("a probe of $received bytes instead of $size")
    }
    // Converts nanoseconds to seconds. The 1 ms floor avoids dividing by zero: 1000000 bytes in
    // 0.5 s gives 2000000 bytes/s, and a measured 0 s with 1000 bytes gives 1000000.
    val elapsed = (System.nanoTime() - started) / 1_000_000_000.0
    return received / max(elapsed, 0.001)
  }

  private fun downloadFile(
      bucket: String,
      key: String,
      path: String,
      encryptionKey: ByteArray,
      keyIdHex: String,
      progress: (Long, Long) -> Unit
  ): Long {
    val request = JSONObject().put("bucket", bucket).put("key", key)
    // 16: download request
    connection.sendFrame(16, request.toString().toByteArray(Charsets.UTF_8))

    val start = connection.receiveFrame()
    // 20: error from the other phone, 17: start of a video with its 8-byte size
    if (start.type == 20.toByte()) {
      throw TransferException.remoteError(String(start.payload, Charsets.UTF_8))
    }
    if (start.type != 17.toByte() || start.payloadLength != 8) {
      throw TransferException.protocolError("type ${start.type} instead of the start of a video")
    }
    // The 8 bytes are read as a signed big-endian number, so a size with the top bit set comes out
    // negative and is rejected below.
    val total = start.bytes.readBigEndian(start.payloadOffset, 8)
    if (total < 0) {
      throw TransferException.protocolError("a video of negative size")
    }

    // Writing goes to a side file so the target is only replaced by a complete video. A leftover
    // ".part" file from an earlier attempt is deleted first.
    val temporaryPath = "$path.part"
    val temporary = File(temporaryPath)
    temporary.delete()

    val writer = try {
      EncryptedFileWriter(temporary.path, encryptionKey, keyIdHex)
    } catch (error: Exception) {
      throw TransferException.storageError(error.message ?: "the file could not be created", error)
    }

    var result = 0L
    var success = false
    try {
      while (true) {
        val frame = connection.receiveFrame()
        // 19: end of the video, 18: video data
        if (frame.type == 19.toByte()) {
          break
        }
        if (frame.type != 18.toByte()) {
          throw TransferException.protocolError("type ${frame.type} inside a video")
        }
        // Checked before writing, so the file never grows past the announced size. For example,
        // with total 100 and 90 bytes already written, a 20-byte frame fails.
        if (writer.bytesWritten + frame.payloadLength > total) {
          throw TransferException.protocolError("more bytes than the video has")
        }
        try {
          writer.write(frame.bytes, frame.payloadOffset, frame.payloadLength)
        } catch (error: Exception) {
          throw TransferException.storageError(error.message ?: "the file could not be written", error)
        }
        // Called on this thread after each data frame with the running byte count, so a slow
        // callback slows the download.
        progress(writer.bytesWritten, total)
      }

      // An end frame that arrives early leaves fewer bytes than announced and fails here.
      if (writer.bytesWritten != total) {
        throw TransferException.protocolError("a video of ${writer.bytesWritten} bytes instead of $total")
      }
      try {
        writer.finish()
      } catch (error: Exception) {
        throw TransferException.storageError(error.message ?: "the file could not be finished", error)
      }
      val target = File(path)
      // Any existing target is removed first, because File.renameTo does not reliably replace an
      // existing file.
      target.delete()
      if (!temporary.renameTo(target)) {
        throw TransferException.storageError("the finished video could not be moved into place")
      }
      result = total
      success = true
    } finally {
      // success is set only after the rename. Any failure, cancellation included, therefore aborts
      // the writer and deletes the partial file while the exception still propagates.
      if (!success) {
        // drop the incomplete file
        writer.abort()
        temporary.delete()
      }
    }
    return result
  }

  companion object {
    /**
     * Connects to the other phone and verifies its identity.
     *
     * The [addresses] are tried in turn; the first one that completes the
     * handshake with [secret] is used.
     */
    fun connect(
        addresses: List<String>,
        port: Int,
        secret: ByteArray,
        timeoutMillis: Int,
        prepare: (Socket, InetAddress) -> Unit
    ): VideoTransferClient {
      if (secret.size != 32) {
        throw TransferException.protocolError("the secret must be 32 bytes")
      }
      // Holds the reason from the last address that failed; with an empty address list this text
      // is what gets reported.
      var lastError = "no usable address"
      for (address in addresses) {
        var connection: TransferSocket? = null
        try {
          connection = connectSocket(address, port, timeoutMillis, prepare)
          val channel = SecureChannel.clientHandshake(connection, secret)
          return VideoTransferClient(channel)
        } catch (error: TransferException) {
          connection?.close()
          if (error.code == "WRONG_PEER") {
            lastError = "the device at $address is not the other phone"
          } else {
            lastError = error.message ?: error.code
          }
        }
      }
      throw TransferException.unreachable(lastError)
    }

    private fun connectSocket(
        host: String,
        port: Int,
        timeoutMillis: Int,
        prepare: (Socket, InetAddress) -> Unit
    ): TransferSocket {
      // A host that parseIpv4Address cannot read fails as unreachable without any lookup.
      val address = LocalIpAddresses.parseIpv4Address(host)
          ?: throw TransferException.unreachable("$host is not an IPv4 address")
      val socket = Socket()
      try {
        // prepare gets the socket before it is connected, so anything it sets on the socket
        // applies to the connection attempt.
        prepare(socket, address)
        // A timeout of 0 would make Socket.connect wait without limit, so the value is raised to
        // at least 1 ms.
        socket.connect(InetSocketAddress(address, port), max(timeoutMillis, 1))
        return TransferSocket(socket)
      } catch (error: Exception) {
        try {
          socket.close()
        } catch (closeError: IOException) {
          // nothing more to do
        }
        throw TransferException.unreachable("$host: ${error.message ?: "no answer"}")
      }
    }
  }
}
