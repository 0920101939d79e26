/*
 * Serves a fixed set of videos to receivers that connect over TCP and pass a secret-keyed
 * handshake. One accept thread hands each socket to its own thread, which runs the handshake and
 * then answers framed requests for listings, throughput probes and file contents. The lock guards
 * the shared state: the started and stopped flags, the connections still in handshake, and the one
 * active session. A receiver whose handshake finishes replaces the active session. Events reach
 * onEvent only from the active session. start must be called once after construction, and stop may
 * be called at any time.
 */
package com.lorridor

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Holds 256 * 1024 = 262144 bytes and sets the largest payload of a file-data or probe frame.
 */
private const val pumpChunkSize = 256 * 1024

/** Serves the listed videos to receivers over a listen socket; one session is active at a time. */
class VideoTransferServer(
  private val files: List<VideoTransferFile>,
  private val onEvent: (TransferEvent) -> Unit,
) {
  /**
   * If two files share a bucket and key, associateBy keeps the last one.
   */
  private val filesByKey = files.associateBy { Pair(it.bucket, it.key) }
  /**
   * Binding happens in the constructor, so a failure here turns into an unreachable
   * TransferException before start can run.
   */
  private val serverSocket = try {
    ServerSocket().apply {
      reuseAddress = true
      // Port 0 makes the system choose a free port, and the backlog is 4.
      bind(InetSocketAddress(InetAddress.getByAddress(ByteArray(4)), 0), 4)
    }
  } catch (e: IOException) {
    throw TransferException.unreachable("could not listen on the network (${e.message})")
  }

  /**
   * Read after the bind, so this is the port the system chose, which receivers must be told.
   */
  val port: Int = serverSocket.localPort

  private val lock = Any()
  /**
   * Only sockets still in their handshake are kept here. acceptConnection caps them at 4, and
   * runConnection removes each one when its handshake ends.
   */
  private val connections = hashSetOf<TransferSocket>()
  private var started = false
  private var stopped = false
  private var activeSession: SecureChannel? = null

  /**
   * A second call, or a call after stop, returns without doing anything. The secret is copied, so
   * later changes to the caller's array do not reach the handshakes.
   */
  fun start(secret: ByteArray) {
    if (secret.size != 32) {
      throw TransferException.protocolError("the secret must be 32 bytes")
    }
    val secretCopy = secret.copyOf()
    synchronized(lock) {
      if (started || stopped) {
        return
      }
      started = true
    }
    thread(name = "video-transfer-sender", isDaemon = true) {
      acceptLoop(secretCopy)
      closeServerSocket()
    }
  }

  /**
   * Snapshots are taken under the lock but closed outside it. Closing the server socket unblocks
   * accept, and closing the session makes its blocked receive fail.
   */
  fun stop() {
    val sessionSnapshot: SecureChannel?
    val connectionSnapshot: List<TransferSocket>
    synchronized(lock) {
      stopped = true
      sessionSnapshot = activeSession
      connectionSnapshot = connections.toList()
    }
    closeServerSocket()
    sessionSnapshot?.close()
    for (connection in connectionSnapshot) {
      connection.close()
    }
  }

  private fun acceptLoop(secret: ByteArray) {
    while (!isStopped()) {
      val socket = try {
        serverSocket.accept()
      } catch (e: IOException) {
        // stop closes the socket, so an accept error after stop ends the loop instead of retrying.
        if (isStopped() || serverSocket.isClosed) {
          return
        }
        // A transient accept error: pause briefly so one broken socket cannot spin this loop.
        Thread.sleep(200)
        continue
      }
      acceptConnection(socket, secret)
    }
  }

  private fun acceptConnection(socket: Socket, secret: ByteArray) {
    val connection = try {
      TransferSocket(socket)
    } catch (e: IOException) {
      try {
        socket.close()
      } catch (_: IOException) {
      }
      return
    }
    val accepted = synchronized(lock) {
      // A fifth socket that arrives while four handshakes are pending is closed at once.
      if (stopped || connections.size >= 4) {
        false
      } else {
        connections.add(connection)
      }
    }
    if (!accepted) {
      connection.close()
      return
    }
    thread(name = "video-transfer-connection", isDaemon = true) {
      runConnection(connection, secret)
    }
  }

  private fun runConnection(socket: TransferSocket, secret: ByteArray) {
    val session = try {
      // Any handshake failure becomes null, and the socket is dropped without an event.
      SecureChannel.serverHandshake(socket, secret)
    } catch (e: Exception) {
      null
    }
    if (session == null) {
      synchronized(lock) { connections.remove(socket) }
      socket.close()
      return
    }
    // A newly accepted receiver supersedes an earlier one.
    val superseded = synchronized(lock) {
      connections.remove(socket)
      // stop ran during the handshake, so the new session is closed without becoming active or
      // raising events.
      if (stopped) {
        socket.close()
        return
      }
      val current = activeSession
      activeSession = session
      current
    }
    // Closing the old session makes its receive loop throw. Because it is no longer active, that
    // thread reports nothing.
    superseded?.close()
    dispatchEvent(TransferEvent.PeerConnected, session)

    // A normal return from handleRequests means the receiver sent frame type 127. Any exception is
    // wrapped as a TransferException.
    val failure: TransferException? = try {
      handleRequests(session)
      null
    } catch (e: TransferException) {
      e
    } catch (e: Exception) {
      TransferException("TRANSFER_ERROR", e.message ?: e.javaClass.simpleName, e)
    }

    val wasCurrent: Boolean
    val transferStopped: Boolean
    synchronized(lock) {
      wasCurrent = activeSession === session
      transferStopped = stopped
      if (wasCurrent) {
        activeSession = null
      }
    }
    session.close()
    if (wasCurrent) {
      // After stop, the failure comes from stop closing the channel, so it is reported as
      // cancelled.
      val reported = if (failure != null && transferStopped) TransferException.cancelled() else failure
      onEvent(TransferEvent.PeerDisconnected(reported))
    }
  }

  private fun handleRequests(session: SecureChannel) {
    while (true) {
      val frame = session.receiveFrame()
      // Frames are served one at a time until type 127. An unknown type ends the session through
      // the protocol error.
      when (frame.type.toInt()) {
        127 -> return
        1 -> handleListRequest(session)
        4 -> handleProbe(session, frame.payload)
        16 -> handleFileRequest(session, frame.payload)
        else -> throw TransferException.protocolError("a request of type ${frame.type}")
      }
    }
  }

  /**
   * Streams the requested video to the receiver in chunks, reporting progress as it goes.
   */
  private fun handleFileRequest(session: SecureChannel, payload: ByteArray) {
    val document = try {
      org.json.JSONObject(String(payload, Charsets.UTF_8))
    } catch (e: Exception) {
      null
    }
    val bucket = document?.opt("bucket") as? String
    val key = document?.opt("key") as? String
    if (bucket == null || key == null) {
      throw TransferException.protocolError("a request that names no video")
    }
    val file = filesByKey[Pair(bucket, key)]
    if (file == null) {
      // A missing video gets frame 20 with a reason, and the session keeps serving requests.
      session.sendFrame(20, "NOT_FOUND".toByteArray(Charsets.UTF_8))
      return
    }
    val reader = try {
      EncryptedVideoReader(file.path)
    } catch (e: Exception) {
      session.sendFrame(20, "UNREADABLE".toByteArray(Charsets.UTF_8))
      return
    }
    reader.use {
      val size = reader.size
      // The size goes out first as 8 big-endian bytes, then data frames of type 18, then frame 19.
      session.sendFrame(17, ByteArray(8).also { it.writeBigEndian(size, offset = 0, byteCount = 8) })
      dispatchEvent(TransferEvent.FileStarted(bucket, key, size), session)
      val buffer = ByteArray(pumpChunkSize)
      var sent = 0L
      while (sent < size) {
        // For a size of 600000, the chunks are 262144, 262144 and 75712.
        val want = minOf(pumpChunkSize.toLong(), size - sent).toInt()
        var filled = 0
        while (filled < want) {
          val n = try {
            reader.read(buffer, filled, want - filled)
          } catch (e: IOException) {
            throw TransferException.storageError(e.message ?: "the video could not be read", e)
          }
          // The reader ended before want bytes were filled, so filled falls short and the transfer
          // fails as truncated.
          if (n < 0) {
            break
          }
          filled += n
        }
        if (filled != want) {
          throw TransferException.truncated("the video ended early")
        }
        session.sendFrame(18, buffer, filled)
        sent += filled.toLong()
        dispatchEvent(TransferEvent.FileProgress(bucket, key, sent, size), session)
      }
      session.sendFrame(19)
      dispatchEvent(TransferEvent.FileSent(bucket, key, size), session)
    }
  }

  private fun handleListRequest(session: SecureChannel) {
    var batch = org.json.JSONArray()
    for (file in files) {
      // Videos that cannot be opened are left out of the listing.
      val size = try {
        EncryptedVideoReader(file.path).use { it.size }
      } catch (_: Exception) {
        continue
      }
      batch.put(
        org.json.JSONObject()
          .put("bucket", file.bucket)
          .put("key", file.key)
          .put("size", size),
      )
      // With 450 readable files, the code sends batches of 200, 200 and 50, then frame 3.
      if (batch.length() == 200) {
        batch = flushList(batch, session)
      }
    }
    flushList(batch, session)
    session.sendFrame(3)
  }

  private fun flushList(batch: org.json.JSONArray, session: SecureChannel): org.json.JSONArray {
    // An empty batch is not sent, so a full final flush sends no empty frame.
    if (batch.length() == 0) {
      return batch
    }
    session.sendFrame(2, batch.toString().toByteArray(Charsets.UTF_8))
    return org.json.JSONArray()
  }

  private fun handleProbe(session: SecureChannel, payload: ByteArray) {
    if (payload.size != 4) {
      throw TransferException.protocolError("a probe without a size")
    }
    val requested = payload.readBigEndian()
    // Requests are capped at 16 MiB. For example, 20000000 becomes 16777216, which is sent as 64
    // frames of 262144 bytes and then frame 6.
    val size = minOf(requested, 16L * 1024 * 1024).toInt()
    val chunk = ByteArray(pumpChunkSize)
    var remaining = size
    while (remaining > 0) {
      val amount = minOf(remaining, chunk.size)
      session.sendFrame(5, chunk, amount)
      remaining -= amount
    }
    session.sendFrame(6)
  }

  private fun dispatchEvent(event: TransferEvent, session: SecureChannel) {
    // Events from a session that has been replaced or has ended are dropped.
    val isCurrent = synchronized(lock) { activeSession === session }
    if (isCurrent) {
      onEvent(event)
    }
  }

  private fun isStopped(): Boolean {
    return synchronized(lock) { stopped }
  }

  private fun closeServerSocket() {
    try {
      serverSocket.close()
    } catch (_: IOException) {
    }
  }
}
