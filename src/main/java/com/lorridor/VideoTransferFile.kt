/*
 * An immutable value that pairs a bucket and a key with a path.
 */
package com.lorridor

data class VideoTransferFile(val bucket: String, val key: String, val path: String)
