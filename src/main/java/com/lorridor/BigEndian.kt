package com.lorridor

/**
 * Writes the low [byteCount] bytes of [value] at [offset], most significant first. For example,
 * 27 in 4 bytes gives 00 00 00 1b.
 */
internal fun ByteArray.writeBigEndian(value: Long, offset: Int, byteCount: Int) {
    for (i in 0 until byteCount) {
        this[offset + i] = (value ushr (8 * (byteCount - 1 - i))).toByte()
    }
}

/** Reads [byteCount] bytes from [offset] as an unsigned big-endian number. */
internal fun ByteArray.readBigEndian(offset: Int = 0, byteCount: Int = size - offset): Long {
    var value = 0L
    for (i in offset until offset + byteCount) {
        value = (value shl 8) or (this[i].toLong() and 0xffL)
    }
    return value
}
