package com.lorridor

import android.net.Uri
import java.io.IOException
import kotlin.math.min
import r1.b_2
import r1.h_2
import r1.k_2

/**
 * Reads a video for playback from a local file through [EncryptedVideoReader].
 *
 * Error codes: 2000 unspecified I/O error, 2005 file not found,
 * 2008 read position out of range.
 */
class VideoTransferDataSource : b_2(false) {

  private var uri: Uri? = null
  private var file: EncryptedVideoReader? = null
  private var bytesRemaining = 0L
  private var opened = false

  @Throws(h_2::class)
  override fun a(dataSpec: k_2): Long {
    uri = dataSpec.a
    r(dataSpec)

    // A URI without a path is reported as file not found (2005).
    val path = dataSpec.a.path ?: throw h_2(2005)
    val reader = try {
      EncryptedVideoReader(path)
    } catch (error: ErrorCodeException) {
      throw h_2(
          error,
          if (error.code == "FILE_NOT_FOUND") {
            2005
          } else {
            2000
          })
    } catch (error: IOException) {
      throw h_2(error, 2000)
    }
    file = reader

    // A position equal to the size is allowed; it leaves nothing to read, so read returns -1.
    if (dataSpec.g > reader.size) {
      throw h_2(2008)
    }
    reader.seek(dataSpec.g)
    val remaining = reader.size - dataSpec.g
    // A value of -1 leaves no cap; otherwise the count is capped at what remains in the file.
    bytesRemaining = if (dataSpec.h != -1L) {
      min(dataSpec.h, remaining)
    } else {
      remaining
    }
    // Lets close call q only when open got this far.
    opened = true
    s(dataSpec)

    return bytesRemaining
  }

  @Throws(h_2::class)
  override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
    // A zero-length read returns 0 even at the end of the data.
    if (length == 0) {
      return 0
    }
    if (bytesRemaining == 0L) {
      return -1
    }
    val reader = file ?: throw h_2(2000)
    val bytesRead = try {
      // Never asks the reader for more than bytesRemaining.
      reader.read(buffer, offset, min(bytesRemaining, length.toLong()).toInt())
    } catch (error: IOException) {
      throw h_2(error, 2000)
    }
    if (bytesRead < 0) {
      return -1
    }
    bytesRemaining -= bytesRead.toLong()
    p(bytesRead)
    return bytesRead
  }

  override fun n(): Uri? {
    return uri
  }

  override fun close() {
    uri = null
    try {
      file?.close()
    } catch (error: IOException) {
      throw h_2(error, 2000)
    } finally {
      // Runs even if closing the reader throws.
      file = null
      if (opened) {
        opened = false
        q()
      }
    }
  }
}
