/*
 * Holds the four-byte ASCII magic "BVT1".
 */
package com.lorridor

object VideoTransferHeader {
  val MAGIC: ByteArray = "BVT1".toByteArray(Charsets.US_ASCII)
}
