/*
 * Defines the closed set of transfer events: a peer connects, a file named by bucket and key
 * starts, progresses and is sent, then the peer disconnects.
 */
package com.lorridor

sealed class TransferEvent {
    object PeerConnected : TransferEvent()
    data class FileStarted(
        val bucket: String,
        val key: String,
        val size: Long,
    ) : TransferEvent()

    data class FileProgress(
        val bucket: String,
        val key: String,
        val sent: Long,
        val size: Long,
    ) : TransferEvent()

    data class FileSent(
        val bucket: String,
        val key: String,
        val size: Long,
    ) : TransferEvent()

    /**
     * A null error means the disconnect carries no TransferException.
     */
    data class PeerDisconnected(
        val error: TransferException?,
    ) : TransferEvent()
}
