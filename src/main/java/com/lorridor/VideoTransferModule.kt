/*
 * Bridges JavaScript calls to a local-network video transfer. The sending phone holds a
 * VideoTransferServer and the receiving phone a VideoTransferClient, each kept in a field guarded
 * by stateLock. On the sender, prepareSender builds the server and reports its port and addresses,
 * then startSender starts it with a 32-byte secret, and the server's callbacks flow through report
 * into one JS event stream. On the receiver, connect, disconnect, list, probe and receive run as
 * tasks on one background thread, so they execute one after another in call order. Whenever a
 * server or client is replaced or cleared, the field is swapped under the lock first and the old
 * object is stopped or cancelled outside it.
 */
package com.lorridor

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.Executors

/**
 * React Native bridge for transferring videos between two phones on the
 * local network.
 *
 * One module plays both the sender and the receiver role; progress is
 * emitted as events ([TransferEvent]).
 */
class VideoTransferModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "VideoTransfer"

  private companion object {
    const val TAG = "VideoTransfer"
    const val EVENT_NAME = "VideoTransferEvent"

    /** Minimum milliseconds between progress events. */
    const val PROGRESS_INTERVAL_MS = 250L
  }

  /**
   * A single worker thread means a long download blocks any later list, probe or disconnect until
   * it returns; cancelReceive does not use this queue, so it is never stuck behind a download.
   */
  private val receiverQueue = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "video-transfer-receiver")
  }

  /**
   * Guards sender, receiver and lastProgress; keptAwake is only touched on the UI thread and is
   * not covered.
   */
  private val stateLock = Any()
  private var sender: VideoTransferServer? = null
  private var receiver: VideoTransferClient? = null

  /** React Native event-emitter boilerplate. */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Double) {}

  /**
   * Both references are taken and cleared in one locked step, so no other call can pick them up
   * while they are being stopped; shutdown lets already queued receiver tasks finish.
   */
  override fun invalidate() {
    val (server, client) = synchronized(stateLock) {
      val pair = sender to receiver
      sender = null
      receiver = null
      pair
    }
    server?.stop()
    client?.cancel()
    receiverQueue.shutdown()
    super.invalidate()
  }

  /** Local addresses of this phone. */
  @ReactMethod
  fun getLocalAddresses(promise: Promise) {
    try {
      promise.resolve(addressArray())
    } catch (error: Exception) {
      reject(promise, error)
    }
  }

  /**
   * Sender side: prepares the files to send.
   * Resolves with the port and this phone's addresses; [startSender]
   * supplies the session secret.
   */
  @ReactMethod
  fun prepareSender(files: ReadableArray, promise: Promise) {
    try {
      // Entries missing bucket, key or path, or null maps, are dropped without error, so an empty
      // or fully invalid array still yields a server with no files.
      val parsed = (0 until files.size()).mapNotNull { index ->
        files.getMap(index)?.let { entry ->
          val bucket = entry.getString("bucket")
          val key = entry.getString("key")
          val path = entry.getString("path")
          if (bucket != null && key != null && path != null) {
            VideoTransferFile(
              bucket = bucket,
              key = key,
              path = path.removePrefix("file://"),
            )
          } else {
            null
          }
        }
      }

      // Every event the server raises is routed through report, which turns it into a JS event.
      val server = VideoTransferServer(parsed) { report(it) }
      val previous = synchronized(stateLock) {
        val old = sender
        sender = server
        old
      }
      // The old server is stopped only after the new one is installed and the lock is released, so
      // stop never runs while holding stateLock.
      previous?.stop()

      val result = Arguments.createMap()
      result.putInt("port", server.port)
      result.putArray("addresses", addressArray())
      promise.resolve(result)
    } catch (error: Exception) {
      reject(promise, error)
    }
  }

  /** Starts the prepared sender with the session secret. */
  @ReactMethod
  fun startSender(secretBase64: String, promise: Promise) {
    try {
      // Rejects with the connectionLost code unless prepareSender ran earlier and stopSender has
      // not cleared it since.
      val server = synchronized(stateLock) { sender }
        ?: throw TransferException.connectionLost("the sender was not prepared")
      server.start(decodeSecret(secretBase64))
      promise.resolve(null)
    } catch (error: Exception) {
      reject(promise, error)
    }
  }

  @ReactMethod
  fun stopSender(promise: Promise) {
    // Resolves even when nothing was prepared, so repeated calls are harmless.
    val previous = synchronized(stateLock) {
      val old = sender
      sender = null
      old
    }
    previous?.stop()
    promise.resolve(null)
  }

  /** Receiver side: connects to the sender. */
  @ReactMethod
  fun connect(
    addresses: ReadableArray,
    port: Double,
    secretBase64: String,
    timeoutSeconds: Double,
    promise: Promise,
  ) {
    // The ReadableArray is read on the calling thread before hopping to the queue; null entries
    // are skipped.
    val hostList = (0 until addresses.size()).mapNotNull { addresses.getString(it) }
    receiverQueue.execute {
      try {
        // The port keeps only its low 16 bits, e.g. 70000 becomes 4464 and -1 becomes 65535; a
        // timeout of 2.5 seconds becomes 2500 ms. bindToLocalNetwork is handed over as the prepare
        // hook, so sockets can be tied to the Wi-Fi network.
        val client = VideoTransferClient.connect(
          addresses = hostList,
          port = port.toInt() and 0xFFFF,
          secret = decodeSecret(secretBase64),
          timeoutMillis = (timeoutSeconds * 1000).toInt(),
          prepare = ::bindToLocalNetwork,
        )
        // The previous client is replaced only after the new connection succeeds; a failed connect
        // leaves the existing receiver in place.
        val previous = synchronized(stateLock) {
          val old = receiver
          receiver = client
          old
        }
        previous?.cancel()
        promise.resolve(null)
      } catch (error: Exception) {
        reject(promise, error)
      }
    }
  }

  @ReactMethod
  fun disconnect(promise: Promise) {
    // Queued like the other receiver calls, so it waits for a running download to return before
    // closing.
    receiverQueue.execute {
      val previous = synchronized(stateLock) {
        val old = receiver
        receiver = null
        old
      }
      previous?.close()
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun list(promise: Promise) {
    receiverQueue.execute {
      try {
        val result = Arguments.createArray()
        val remote = currentReceiver().listRemoteFiles()
        remote.forEach { file ->
          val map = Arguments.createMap()
          map.putString("bucket", file.bucket)
          map.putString("key", file.key)
          // Sizes cross to JS as doubles, which hold whole numbers exactly up to 2^53.
          map.putDouble("size", file.size.toDouble())
          result.pushMap(map)
        }
        promise.resolve(result)
      } catch (error: Exception) {
        reject(promise, error)
      }
    }
  }

  @ReactMethod
  fun probe(bytes: Double, promise: Promise) {
    receiverQueue.execute {
      try {
        // The byte count is truncated to an Int, dropping any fraction.
        promise.resolve(currentReceiver().measureThroughput(bytes.toInt()))
      } catch (error: Exception) {
        reject(promise, error)
      }
    }
  }

  /** Downloads one object into [path]; resolves with the file size. */
  @ReactMethod
  fun receive(
    bucket: String,
    key: String,
    path: String,
    encryptionKeyBase64: String,
    keyIdHex: String,
    promise: Promise,
  ) {
    receiverQueue.execute {
      try {
        // A malformed key is reported with the storageError code rather than as a raw decoding
        // error.
        val encryptionKey = try {
          Base64.decode(encryptionKeyBase64, Base64.DEFAULT)
        } catch (error: IllegalArgumentException) {
          throw TransferException.storageError("the key is not base64")
        }
        val client = currentReceiver()
        val destination = path.removePrefix("file://")
        val size = client.downloadVideo(
          bucket = bucket,
          key = key,
          path = destination,
          encryptionKey = encryptionKey,
          keyIdHex = keyIdHex,
        ) { received, total ->
          if (progressDue(received, total)) {
            // Throttled by progressDue, which shares one timer with the sender's progress events.
            val event = event("receiveProgress", bucket, key)
            event.putDouble("received", received.toDouble())
            event.putDouble("size", total.toDouble())
            emit(event)
          }
        }
        val result = Arguments.createMap()
        result.putDouble("size", size.toDouble())
        promise.resolve(result)
      } catch (error: Exception) {
        reject(promise, error)
      }
    }
  }

  @ReactMethod
  fun cancelReceive(promise: Promise) {
    // Cancels without clearing the field and without queueing, so it reaches a download that is
    // still running.
    synchronized(stateLock) { receiver }?.cancel()
    promise.resolve(null)
  }

  /** Keeps the screen awake or releases it again. */
  @ReactMethod
  fun setKeepAwake(keepAwake: Boolean, promise: Promise) {
    // Window flags must be changed on the UI thread. keptAwake records that this module added the
    // flag, so a release only clears a flag it set itself; a flag already set elsewhere is left
    // alone. The promise resolves even when there is no activity.
    UiThreadUtil.runOnUiThread {
      val window = reactContext.currentActivity?.window
      if (window != null) {
        if (keepAwake && window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0) {
          window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          keptAwake = true
        } else if (!keepAwake && keptAwake) {
          window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          keptAwake = false
        }
      }
      promise.resolve(null)
    }
  }

  private var keptAwake = false

  /**
   * Throws connectionLost before any successful connect and after disconnect or invalidate.
   */
  private fun currentReceiver(): VideoTransferClient = synchronized(stateLock) { receiver }
    ?: throw TransferException.connectionLost("not connected to the other phone")

  /**
   * Both a decoding failure and a wrong length become protocolError; a 44-character padded base64
   * string decodes to exactly 32 bytes.
   */
  private fun decodeSecret(encoded: String): ByteArray {
    val secret = try {
      Base64.decode(encoded, Base64.DEFAULT)
    } catch (error: IllegalArgumentException) {
      null
    }
    if (secret == null || secret.size != 32) {
      throw TransferException.protocolError("the secret must be 32 bytes")
    }
    return secret
  }

  private fun addressArray(): WritableArray {
    val result = Arguments.createArray()
    LocalIpAddresses.getIpAddresses().forEach { result.pushString(it) }
    return result
  }

  /**
   * Ties a freshly created socket to the local Wi-Fi network, when one
   * can be identified. Best effort: when no matching network is found,
   * the socket is left untouched.
   */
  internal fun bindToLocalNetwork(socket: Socket, address: InetAddress) {
    try {
      // Without a ConnectivityManager the socket is left unbound.
      val connectivity = reactContext.getSystemService(
        Context.CONNECTIVITY_SERVICE,
      ) as? ConnectivityManager ?: return
      // Wi-Fi or Ethernet networks only, excluding VPNs.
      val candidate = connectivity.allNetworks.firstOrNull { network ->
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return@firstOrNull false
        val wifiLike = capabilities.hasTransport(
          NetworkCapabilities.TRANSPORT_WIFI,
        ) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        if (!wifiLike || capabilities.hasTransport(
            NetworkCapabilities.TRANSPORT_VPN,
          )
        ) {
          return@firstOrNull false
        }
        val linkAddresses = connectivity.getLinkProperties(network)?.linkAddresses
          ?: return@firstOrNull false
        linkAddresses.any { link ->
          sameRange(link.address, address, link.prefixLength)
        }
      } ?: return
      // Network.bindSocket throws on a socket that is already connected, so this must run before
      // the connection is made.
      candidate.bindSocket(socket)
    } catch (error: Exception) {
      // Best effort: never let a doubt about the Wi-Fi interface fail
      // the transfer.
      Log.w(TAG, "Could not tie the connection to the Wi-Fi network: ${error.message}")
    }
  }

  private fun sameRange(local: InetAddress, peer: InetAddress, prefixLength: Int): Boolean {
    if (local !is Inet4Address || peer !is Inet4Address ||
      prefixLength !in 1..32
    ) {
      // Only IPv4 addresses with a valid prefix length are compared.
      return false
    }
    val shift = 32 - prefixLength
    return local.addressBits() shr shift == peer.addressBits() shr shift
  }

  /** Unsigned integer form of an IPv4 address, for prefix comparison. */
  private fun InetAddress.addressBits(): Long =
    address.fold(0L) { bits, octet -> (bits shl 8) or (octet.toLong() and 0xFFL) }

  /**
   * Milliseconds come from the monotonic nanoTime clock. A final event (sent equal to total)
   * always passes and restarts the timer. Example: events at 0, 100 and 300 ms give out the first
   * and third, while the second is dropped.
   */
  private fun progressDue(sent: Long, total: Long): Boolean = synchronized(stateLock) {
    val now = System.nanoTime() / 1_000_000
    if (sent < total && now - lastProgress < PROGRESS_INTERVAL_MS) {
      false
    } else {
      lastProgress = now
      true
    }
  }

  /**
   * Read and written only inside progressDue under stateLock.
   */
  private var lastProgress = 0L

  /**
   * Only FileProgress is throttled; started, sent, connected and disconnected events are always
   * emitted, and a disconnect adds code and message only when it carries an error.
   */
  private fun report(event: TransferEvent) {
    when (event) {
      is TransferEvent.PeerConnected -> emit(event("peerConnected"))
      is TransferEvent.FileStarted -> {
        val payload = event("fileStarted", event.bucket, event.key)
        payload.putDouble("size", event.size.toDouble())
        emit(payload)
      }

      is TransferEvent.FileProgress -> if (progressDue(event.sent, event.size)) {
        val payload = event("fileProgress", event.bucket, event.key)
        payload.putDouble("sent", event.sent.toDouble())
        payload.putDouble("size", event.size.toDouble())
        emit(payload)
      }

      is TransferEvent.FileSent -> {
        val payload = event("fileSent", event.bucket, event.key)
        payload.putDouble("size", event.size.toDouble())
        emit(payload)
      }

      is TransferEvent.PeerDisconnected -> {
        event.error?.let { Log.w(TAG, "peer disconnected: ${it.code}: ${it.message}") }
        val payload = event("peerDisconnected")
        event.error?.let {
          payload.putString("code", it.code)
          payload.putString("message", it.message)
        }
        emit(payload)
      }
    }
  }

  /**
   * Bucket and key are left out of the map when null, as for peer events.
   */
  private fun event(type: String, bucket: String? = null, key: String? = null): WritableMap {
    val map = Arguments.createMap()
    map.putString("type", type)
    bucket?.let { map.putString("bucket", it) }
    key?.let { map.putString("key", it) }
    return map
  }

  private fun emit(event: WritableMap) {
    // Events are dropped silently when no JS instance is active, for example during teardown.
    if (!reactContext.hasActiveReactInstance()) return
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT_NAME, event)
  }

  private fun reject(promise: Promise, error: Throwable) {
    // Non-transfer exceptions share the generic TRANSFER_ERROR code, and a missing message falls
    // back to the exception's class name.
    val transfer = error as? TransferException
    val code = transfer?.code ?: "TRANSFER_ERROR"
    Log.w(TAG, "$code: ${error.message}")
    promise.reject(code, error.message ?: error::class.java.simpleName, error)
  }
}
