package com.lorridor

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Writes one encrypted video file, streaming the plaintext in piece by piece
 * rather than as a finished blob, so encrypting costs no memory that grows
 * with the video.
 *
 * The output is a v2 file from [VideoFileFormat]: the prefix is written when the
 * file is opened, the ciphertext as it comes and the tag at the end.
 */
class EncryptedFileWriter(
    path: String,
    key: ByteArray,
    keyIdHex: String,
) {
    private val file = File(path)
    private val output: FileOutputStream
    private val cipher: Cipher
    private val mac: Mac

    // The cipher's output, kept between updates and only grown when too small.
    private var buffer = ByteArray(0)
    private var open = true
    var bytesWritten = 0L
        private set

    init {
        require(key.size == 32) { "The key must be 32 bytes" }
        val keyId = VideoFileFormat.hexToBytes(keyIdHex)
        require(keyId != null && keyId.size == 16) { "The key id must be 16 bytes of hex" }

        val iv = ByteArray(16)
        val counter = ByteArray(8)
        SecureRandom().nextBytes(counter)
        counter.copyInto(iv)

        val prefix = VideoFileFormat.MAGIC + keyId + iv

        cipher = Cipher.getInstance("AES/CTR/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        }
        mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "HmacSHA256"))
            update(prefix)
        }
        output = file.outputStream()
        try {
            output.write(prefix)
        } catch (e: IOException) {
            abort()
            throw e
        }
    }

    /**
     * Writes [length] plaintext bytes starting at [offset]. The cipher may hold some
     * of them back until [finish], so this returns no count; [bytesWritten] counts
     * what was handed in.
     */
    fun write(
        plain: ByteArray,
        offset: Int,
        length: Int,
    ) {
        check(open) { "The encrypted file is closed" }
        if (length == 0) return
        if (buffer.size < length + 16) {
            buffer = ByteArray(length + 16)
        }
        val produced = cipher.update(plain, offset, length, buffer, 0)
        writeBuffer(produced)
        bytesWritten += length
    }

    private fun writeBuffer(count: Int) {
        if (count <= 0) return
        mac.update(buffer, 0, count)
        output.write(buffer, 0, count)
    }

    /** Flushes the final block and writes the tag, leaving the file usable. */
    fun finish() {
        check(open) { "The encrypted file is closed" }
        try {
            if (buffer.size < 16) {
                buffer = ByteArray(16)
            }
            writeBuffer(cipher.doFinal(buffer, 0))
            output.write(mac.doFinal())
            output.close()
        } catch (e: Exception) {
            abort()
            throw e
        }
        open = false
    }

    /** Closes the output and deletes the partial file. */
    fun abort() {
        if (!open) return
        open = false
        try {
            output.close()
        } catch (e: IOException) {
            // The file is deleted next either way.
        }
        file.delete()
    }
}
