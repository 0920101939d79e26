package com.lorridor

import java.io.Closeable
import java.io.IOException
import java.io.RandomAccessFile
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Random access for the video format [VideoFileFormat] describes.
 *
 * The counter blocks are built straight into the cipher input, and the buffers are
 * kept between reads, so they are only allocated again when a read needs more room.
 *
 * Not safe for use from several threads at once.
 */
class EncryptedVideoReader(
    path: String,
) : Closeable {
    private val file =
        try {
            RandomAccessFile(path, "r")
        } catch (e: IOException) {
            throw ErrorCodeException("FILE_NOT_FOUND", "Encrypted video does not exist: $path")
        }

    /** Read, validated and keyed before anything outside this class gets the object,
     * since the caller has no close to make if any of this throws. */
    private val header = try { readHeader() } catch (e: Exception) { file.close(); throw e }

    private val cipher = try {
        Cipher.getInstance("AES/ECB/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(header.key, "AES"))
        }
    } catch (e: Exception) {
        file.close()
        throw e
    }

    val size: Long
        get() = header.size

    val version: Int
        get() = header.version

    /** The key id the header names, or null for a version 1 file. */
    val keyId: String?
        get() = header.keyId

    private var position = 0L
    private var counterBlocks = ByteArray(0)
    private var keyStream = ByteArray(0)

    private class Header(
        val version: Int,
        val keyId: String?,
        val key: ByteArray,
        val iv: ByteArray,
        val dataOffset: Long,
        val size: Long,
    )

    private fun readHeader(): Header {
        val available = file.length()
        val prefix = VideoFileFormat.MAGIC.size

        // Read as much as a version 2 header takes; a version 1 file only uses the
        // first 16 bytes of it.
        val peek = ByteArray(VideoFileFormat.HEADER_SIZE + 16)
        val read = readFully(peek)

        val version: Int
        val keyId: String?
        val key: ByteArray
        val dataOffset: Long
        if (read >= prefix && peek.copyOfRange(0, prefix).contentEquals(VideoFileFormat.MAGIC)) {
            if (read != peek.size) throw ErrorCodeException("INVALID_FILE", "Encrypted video is too short for a version 2 header")
            version = 2
            keyId = VideoFileFormat.toHex(peek.copyOfRange(prefix, VideoFileFormat.HEADER_SIZE))
            key = KeyRegistry.getKey(keyId)
                ?: throw ErrorCodeException("KEY_MISSING", "No key on this device for the video (key $keyId)")
            dataOffset = (VideoFileFormat.HEADER_SIZE + 16).toLong()
        } else {
            // Anything without the magic is a version 1 file, keyed with the first key.
            if (read < 16) throw ErrorCodeException("INVALID_FILE", "Encrypted video is too short for an IV")
            version = 1
            keyId = null
            key = KeyRegistry.getDefaultKey()
                ?: throw ErrorCodeException("KEY_MISSING", "No key on this device for the video (first key)")
            dataOffset = 16L
        }

        val ivStart = dataOffset.toInt() - 16
        val iv = peek.copyOfRange(ivStart, ivStart + 16)

        if (available < dataOffset + 32) {
            throw ErrorCodeException("INVALID_FILE", "Encrypted video has no room for the authentication tag")
        }
        return Header(version, keyId, key, iv, dataOffset, available - dataOffset - 32)
    }

    private fun readFully(buffer: ByteArray): Int {
        var done = 0
        while (done < buffer.size) {
            val count = file.read(buffer, done, buffer.size - done)
            if (count < 0) break
            done += count
        }
        return done
    }

    /** Takes an absolute position in the clear video, where 0 is its first byte.
     * Seeking touches no file, so it is free. */
    fun seek(at: Long) {
        require(at in 0..size) { "position $at is outside the video ($size bytes)" }
        position = at
    }

    override fun close() {
        file.close()
    }

    /** Returns the number of bytes read, or -1 at the end of the video. */
    fun read(
        buffer: ByteArray,
        offset: Int,
        length: Int,
    ): Int {
        if (length == 0) return 0
        if (position >= size) return -1

        file.seek(header.dataOffset + position)
        val toRead = minOf(length.toLong(), size - position).toInt()
        val read = file.read(buffer, offset, toRead)
        if (read <= 0) throw ErrorCodeException("INVALID_FILE", "Encrypted video ended inside the ciphertext")

        val aesBlock = position / 16
        val skip = (position % 16).toInt()
        val blocks = (skip + read + 16 - 1) / 16
        val blockBytes = blocks * 16

        if (counterBlocks.size < blockBytes) {
            counterBlocks = ByteArray(blockBytes)
            keyStream = ByteArray(blockBytes)
        }

        VideoFileFormat.advanceCounter(header.iv, aesBlock).copyInto(counterBlocks)
        // All but the first block are their predecessor plus one, so they are
        // built in place.
        for (block in 1 until blocks) {
            counterBlocks.copyInto(counterBlocks, block * 16, (block - 1) * 16, block * 16)
            VideoFileFormat.incrementCounter(counterBlocks, block * 16)
        }

        val produced = cipher.update(counterBlocks, 0, blockBytes, keyStream, 0)
        if (produced != blockBytes) throw ErrorCodeException("DECRYPTION_ERROR", "Cipher produced $produced of $blockBytes bytes")

        for (i in 0 until read) {
            buffer[offset + i] = (buffer[offset + i].toInt() xor keyStream[skip + i].toInt()).toByte()
        }

        position += read
        return read
    }
}
