package com.lorridor

/**
 * Format of the encrypted video files.
 *
 * The header is the magic "BETAVID2" followed by 16 more bytes.
 * Also holds helpers for 16-byte big-endian counters and hex strings.
 */
object VideoFileFormat {
  val MAGIC: ByteArray = "BETAVID2".toByteArray(Charsets.US_ASCII)

  /**
   * 8 magic bytes plus 16 gives 24.
   */
  val HEADER_SIZE = MAGIC.size + 16

  /** Returns a copy of [counter] with [blocks] added to it as a big-endian number. */
  fun advanceCounter(counter: ByteArray, blocks: Long): ByteArray {
    // For example, ...00 ff plus 1 gives ...01 00: the low byte sums to 0x100, stores 00 and
    // carries 1.
    if (blocks < 0L) {
      throw IllegalArgumentException("blocks must not be negative")
    }
    val result = counter.copyOf()
    var carry = blocks
    var index = result.size - 1
    // Carry that passes the first byte is dropped, so the counter wraps around.
    while (carry != 0L && index >= 0) {
      val sum = (result[index].toLong() and 0xffL) + (carry and 0xffL)
      result[index] = sum.toByte()
      carry = (carry ushr 8) + (sum ushr 8)
      index--
    }
    return result
  }

  /** Parses a hex string; returns null for an odd length or a pair that is not a number. */
  fun hexToBytes(hex: String): ByteArray? {
    // For example, "0aff" gives [0x0a, 0xff]; "abc" and "0g" give null.
    if (hex.length % 2 != 0) {
      return null
    }
    return try {
      val bytes = ByteArray(hex.length / 2)
      for (i in bytes.indices) {
        bytes[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
      }
      bytes
    } catch (error: NumberFormatException) {
      null
    }
  }

  /** Formats [bytes] as lowercase hex. */
  fun toHex(bytes: ByteArray): String =
      bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

  /** Increments, in place, the 16-byte big-endian counter that starts at [offset]. */
  fun incrementCounter(counter: ByteArray, offset: Int) {
    // Touches bytes offset..offset+15; counter must have at least offset + 16 bytes.
    var index = offset + 15
    while (index >= offset) {
      counter[index]++
      if (counter[index] != 0.toByte()) {
        break
      }
      index--
    }
  }
}
