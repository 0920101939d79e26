package com.lorridor

/** A video listed by the other phone. */
data class VideoTransferRemoteFile(
    val bucket: String,
    val key: String,
    val size: Long
)
