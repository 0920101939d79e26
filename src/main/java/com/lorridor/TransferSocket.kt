package com.lorridor

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * A connection to the other phone that protects itself from stalling: every
 * read is covered by a socket timeout, and every write by a watchdog that
 * closes the socket when the peer stops accepting bytes.
 */
internal class TransferSocket(private val socket: Socket) : Closeable {
    /** Longest the peer may stay silent while the socket is open. */
    @Volatile
    private var timeoutMillis = 30 * 1000

    init {
        // Small handshake and frame writes go out at once instead of waiting to be merged with
        // later data.
        socket.tcpNoDelay = true
        // This timeout covers reads only. A stalled write is ended by the watchdog in write().
        socket.soTimeout = timeoutMillis
    }

    private val input: InputStream = socket.getInputStream()

    /** Reads exactly `count` bytes. Fails with CONNECTION_LOST if the other phone stops sending or closes. */
    fun readFully(count: Int): ByteArray {
        val bytes = ByteArray(count)
        var read = 0
        // A read may return fewer bytes than asked, so loop until count bytes arrive. A count of
        // zero returns an empty array.
        while (read < count) {
            val n = try {
                input.read(bytes, read, count - read)
            } catch (error: SocketTimeoutException) {
                throw TransferException.connectionLost("timed out", error)
            } catch (error: IOException) {
                throw TransferException.connectionLost(error.message ?: "the read failed", error)
            }
            // A result of -1 means end of stream. Adding it would move read backwards.
            if (n < 0) throw TransferException.connectionLost("the other phone closed the connection")
            read += n
        }
        return bytes
    }

    /** Writes all the bytes. Fails with CONNECTION_LOST if they are not accepted within the timeout. */
    fun write(bytes: ByteArray) {
        // A blocked write has no timeout of its own. Closing the socket makes it throw. The delay
        // is the timeout in force when the write starts.
        val watchdog = watchdogExecutor.schedule(Runnable { close() }, timeoutMillis.toLong(), TimeUnit.MILLISECONDS)
        try {
            val output = socket.getOutputStream()
            output.write(bytes)
            output.flush()
        } catch (error: IOException) {
            throw TransferException.connectionLost(error.message ?: "the write failed", error)
        } finally {
            // cancel(false) lets an already running close finish. removeOnCancelPolicy drops the
            // cancelled task from the queue.
            watchdog.cancel(false)
        }
    }

    fun setTimeoutMillis(timeoutMillis: Int) {
        this.timeoutMillis = timeoutMillis
        try {
            socket.soTimeout = timeoutMillis
        } catch (error: IOException) {
            throw TransferException.connectionLost(error.message ?: "the socket is closed", error)
        }
    }

    /**
     * Close errors are swallowed so the watchdog and cleanup paths can both call this.
     */
    override fun close() {
        try {
            socket.close()
        } catch (_: IOException) {
        }
    }

    private companion object {
        /** Closes sockets whose writes stalled. Daemon so it never blocks the process exit. */
        val watchdogExecutor = ScheduledThreadPoolExecutor(1) { r ->
            Thread(r, "video-transfer-watchdog").apply { isDaemon = true }
        }.apply { removeOnCancelPolicy = true }
    }
}
