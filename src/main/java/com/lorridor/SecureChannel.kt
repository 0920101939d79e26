/*
 * Runs a mutual handshake over a TransferSocket from a shared secret, then carries typed frames
 * sealed with AES-GCM. Either clientHandshake or serverHandshake must run first. Each proves
 * knowledge of the secret with HMACs over fresh 16-byte nonces, then derives one key per direction
 * from both nonces. The roles swap the keys, so each side's send key is the other's receive key.
 * Every frame is a 4-byte length followed by the sealed type byte and payload. Per-direction
 * counters form the GCM nonces and advance once per frame, so both sides must handle frames in the
 * same order.
 */
package com.lorridor

import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class SecureChannel private constructor(
    private val socket: TransferSocket,
    sendKey: ByteArray,
    receiveKey: ByteArray
) {
    /**
     * Sends one frame. The frame type is sealed together with the payload.
     */
    fun sendFrame(type: Byte, payload: ByteArray = emptyBytes, payloadLength: Int = payload.size) {
        // The type byte is prepended. Only the first payloadLength bytes of payload are copied, so
        // a larger buffer can be passed.
        val plaintext = ByteArray(1 + payloadLength).also {
            it[0] = type
            payload.copyInto(it, destinationOffset = 1, startIndex = 0, endIndex = payloadLength)
        }

        // 4-byte length prefix, then the sealed plaintext with its 16-byte GCM tag
        val frame = ByteArray(4 + plaintext.size + 16).also {
            // The prefix counts the sealed bytes but not itself. For example, a 10-byte payload
            // gives 11 plaintext bytes, a prefix of 27 and a 31-byte frame.
            it.writeBigEndian(plaintext.size.toLong() + 16, offset = 0, byteCount = 4)
        }
        try {
            // Re-initialising with the current counter gives each frame its own nonce under the
            // same key.
            sendCipher.init(Cipher.ENCRYPT_MODE, sendKey, gcmParams(sendCounter))
            val sealed = sendCipher.doFinal(plaintext, 0, plaintext.size, frame, 4)
            check(sealed == frame.size - 4) { "sealed $sealed of ${frame.size - 4} bytes" }
        } catch (error: Exception) {
            throw TransferException.protocolError("could not seal a frame (${error.message})")
        }
        // The counter advances only after sealing succeeds, just as the receiver advances only
        // after a frame opens.
        sendCounter++
        socket.write(frame)
    }

    fun close() = socket.close()

    /** Receives one frame, failing for a sealed size outside 17..1048640 bytes. */
    fun receiveFrame(): Frame {
        val size = socket.readFully(4).readBigEndian()
        // A size of 16 or less cannot hold the tag plus a type byte. The upper bound caps the
        // buffer allocated for the read.
        if (size <= 16L || size > 1048640L) {
            throw TransferException.protocolError("a frame of $size bytes")
        }
        val sealedFrame = socket.readFully(size.toInt())
        val plaintext = try {
            receiveCipher.init(Cipher.DECRYPT_MODE, receiveKey, gcmParams(receiveCounter))
            // The tag check fails for a frame that was altered, replayed or taken out of order,
            // because each of these changes the bytes or the expected nonce.
            receiveCipher.doFinal(sealedFrame)
        } catch (error: GeneralSecurityException) {
            throw TransferException.protocolError("a frame that does not open")
        }
        receiveCounter++
        if (plaintext.isEmpty() || plaintext[0] !in knownFrameTypes) {
            throw TransferException.protocolError("an unknown frame type")
        }
        // Frame keeps the type byte at index 0, so callers can read the payload in place through
        // payloadOffset and payloadLength.
        return Frame(plaintext[0], plaintext)
    }

    /** A received frame; [bytes] holds the type byte followed by the payload. */
    class Frame(val type: Byte, val bytes: ByteArray) {
        val payloadLength: Int get() = bytes.size - 1
        val payloadOffset: Int get() = 1
        /**
         * This copies on every access.
         */
        val payload: ByteArray get() = bytes.copyOfRange(1, bytes.size)
    }

    private val sendKey = SecretKeySpec(sendKey, "AES")
    private val receiveKey = SecretKeySpec(receiveKey, "AES")
    private val sendCipher = Cipher.getInstance("AES/GCM/NoPadding")
    private val receiveCipher = Cipher.getInstance("AES/GCM/NoPadding")

    private var sendCounter: Long = 0
    private var receiveCounter: Long = 0

    companion object {
        /** Mutually authenticate with the peer and derive a channel from the shared secret. */
        fun clientHandshake(socket: TransferSocket, secret: ByteArray): SecureChannel {
            // Salting with the magic keeps the authentication key apart from the session keys,
            // which are salted with the nonces.
            val authKey = deriveKey(secret, VideoTransferHeader.MAGIC, "auth")
            val clientNonce = randomBytes(16)

            // The short timeout applies only during the handshake. It is raised to 30 seconds once
            // the peer is verified.
            socket.setTimeoutMillis(5000)
            socket.write(VideoTransferHeader.MAGIC + clientNonce)

            // 16-byte server nonce followed by a 32-byte HMAC
            val serverAnswer = socket.readFully(48)
            val serverNonce = serverAnswer.copyOfRange(0, 16)
            val serverMac = serverAnswer.copyOfRange(16, serverAnswer.size)
            // The server proves itself first, with label S, before the client sends its own proof.
            if (!MessageDigest.isEqual(serverMac, hmacWithLabel("S", clientNonce, serverNonce, authKey))) {
                throw TransferException.wrongPeer()
            }

            // Label C keeps the client's proof distinct from the server's, so the server's answer
            // cannot be echoed back as a valid reply.
            socket.write(hmacWithLabel("C", clientNonce, serverNonce, authKey))
            socket.setTimeoutMillis(30000)
            val nonces = clientNonce + serverNonce
            // The client sends with c2s and receives with s2c. serverHandshake passes the two keys
            // the other way round.
            return SecureChannel(socket, deriveKey(secret, nonces, "c2s"), deriveKey(secret, nonces, "s2c"))
        }

        /** Mutually authenticate with the peer and derive a channel from the shared secret. */
        fun serverHandshake(socket: TransferSocket, secret: ByteArray): SecureChannel {
            val authKey = deriveKey(secret, VideoTransferHeader.MAGIC, "auth")

            socket.setTimeoutMillis(5000)
            val opening = socket.readFully(VideoTransferHeader.MAGIC.size + 16)
            // A wrong magic is rejected before the server sends any proof.
            if (!opening.copyOfRange(0, VideoTransferHeader.MAGIC.size).contentEquals(VideoTransferHeader.MAGIC)) {
                throw TransferException.wrongPeer()
            }
            val clientNonce = opening.copyOfRange(VideoTransferHeader.MAGIC.size, opening.size)
            val serverNonce = randomBytes(16)

            socket.write(serverNonce + hmacWithLabel("S", clientNonce, serverNonce, authKey))

            val clientMac = socket.readFully(32)
            if (!MessageDigest.isEqual(clientMac, hmacWithLabel("C", clientNonce, serverNonce, authKey))) {
                throw TransferException.wrongPeer()
            }

            socket.setTimeoutMillis(30000)
            val nonces = clientNonce + serverNonce
            return SecureChannel(socket, deriveKey(secret, nonces, "s2c"), deriveKey(secret, nonces, "c2s"))
        }

        /**
         * This is an extract-then-expand step with a single block. The prk is HMAC(salt, secret),
         * and the 32-byte key is HMAC(prk, info followed by byte 1).
         */
        fun deriveKey(secret: ByteArray, salt: ByteArray, info: String): ByteArray {
            val prk = hmacSha256(salt, secret)
            return hmacSha256(prk, info.toByteArray(Charsets.UTF_8), byteArrayOf(1))
        }

        private fun hmacSha256(key: ByteArray, vararg parts: ByteArray): ByteArray {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key, "HmacSHA256"))
            parts.forEach { mac.update(it) }
            return mac.doFinal()
        }

        private fun hmacWithLabel(label: String, clientNonce: ByteArray, serverNonce: ByteArray, key: ByteArray): ByteArray =
            hmacSha256(key, label.toByteArray(Charsets.UTF_8), clientNonce, serverNonce)

        /** 12-byte GCM nonce carrying the counter in its last 8 bytes, with a 128-bit tag. */
        private fun gcmParams(counter: Long): GCMParameterSpec =
            GCMParameterSpec(128, ByteArray(12).also { it.writeBigEndian(counter, offset = 4, byteCount = 8) })

        private fun randomBytes(count: Int): ByteArray = ByteArray(count).also { random.nextBytes(it) }

        private val random = SecureRandom()
        private val emptyBytes = ByteArray(0)
        /**
         * After a frame opens, receiveFrame rejects any type byte that is not in this set.
         */
        private val knownFrameTypes = setOf<Byte>(1, 2, 3, 4, 5, 6, 16, 17, 18, 19, 20, 127)
    }
}
