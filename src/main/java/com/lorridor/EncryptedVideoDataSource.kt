package com.lorridor

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import java.io.IOException
import kotlin.math.min

/**
 * Reads a video for playback from a local file through [EncryptedVideoReader].
 *
 * Error codes: 2000 unspecified I/O error, 2005 file not found,
 * 2008 read position out of range.
 */
class EncryptedVideoDataSource : BaseDataSource(false) {

  private var uri: Uri? = null
  private var file: EncryptedVideoReader? = null
  private var bytesRemaining = 0L
  private var opened = false

  @Throws(DataSourceException::class)
  override fun open(dataSpec: DataSpec): Long {
    uri = dataSpec.uri
    transferInitializing(dataSpec)

    // A URI without a path is reported as file not found.
    val path = dataSpec.uri.path ?: throw DataSourceException(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND)
    val reader = try {
      EncryptedVideoReader(path)
    } catch (error: ErrorCodeException) {
      throw DataSourceException(
          error,
          if (error.code == "FILE_NOT_FOUND") {
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
          } else {
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED
          })
    } catch (error: IOException) {
      throw DataSourceException(error, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
    }
    file = reader

    // A position equal to the size is allowed; it leaves nothing to read, so read returns -1.
    if (dataSpec.position > reader.size) {
      throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
    }
    reader.seek(dataSpec.position)
    val remaining = reader.size - dataSpec.position
    // An unset length leaves no cap; otherwise the count is capped at what remains in the file.
    bytesRemaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
      min(dataSpec.length, remaining)
    } else {
      remaining
    }
    // Lets close call transferEnded only when open got this far.
    opened = true
    transferStarted(dataSpec)

    return bytesRemaining
  }

  @Throws(DataSourceException::class)
  override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
    // A zero-length read returns 0 even at the end of the data.
    if (length == 0) {
      return 0
    }
    if (bytesRemaining == 0L) {
      return C.RESULT_END_OF_INPUT
    }
    val reader = file ?: throw DataSourceException(PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
    val bytesRead = try {
      // Never asks the reader for more than bytesRemaining.
      reader.read(buffer, offset, min(bytesRemaining, length.toLong()).toInt())
    } catch (error: IOException) {
      throw DataSourceException(error, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
    }
    if (bytesRead < 0) {
      return C.RESULT_END_OF_INPUT
    }
    bytesRemaining -= bytesRead.toLong()
    bytesTransferred(bytesRead)
    return bytesRead
  }

  override fun getUri(): Uri? {
    return uri
  }

  override fun close() {
    uri = null
    try {
      file?.close()
    } catch (error: IOException) {
      throw DataSourceException(error, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
    } finally {
      // Runs even if closing the reader throws.
      file = null
      if (opened) {
        opened = false
        transferEnded()
      }
    }
  }
}
