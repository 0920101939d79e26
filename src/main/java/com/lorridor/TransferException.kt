/*
 * Each companion factory fixes a code and a message for one kind of failure. Because the class
 * extends IOException, these errors pass through code that handles I/O failures.
 */
package com.lorridor

import java.io.IOException

/** Every way a transfer fails, with a code the user can act on. */
class TransferException(
    val code: String,
    message: String,
    cause: Throwable? = null
) : IOException(message, cause) {
    companion object {
        fun unreachable(reason: String) = TransferException("UNREACHABLE", "Could not reach the other phone: $reason")
        /**
         * The handshakes throw this for a wrong magic or an HMAC that does not match.
         */
        fun wrongPeer() = TransferException("WRONG_PEER", "The device that answered is not the other phone of this transfer")
        fun connectionLost(reason: String, cause: Throwable? = null) =
            TransferException("CONNECTION_LOST", "The connection to the other phone was lost: $reason", cause)
        /**
         * SecureChannel throws this for out-of-range sizes, frames that fail to open and unknown
         * frame types.
         */
        fun protocolError(reason: String) = TransferException("PROTOCOL", "The other phone sent something unexpected: $reason")
        fun storageError(reason: String, cause: Throwable? = null) =
            TransferException("STORAGE", "Could not save the video: $reason", cause)
        /**
         * The peer's code is folded into this one, so a remote code of X gives REMOTE_X.
         */
        fun remoteError(remoteCode: String) =
            TransferException("REMOTE_$remoteCode", "The other phone could not send the video ($remoteCode)")
        fun truncated(reason: String) = TransferException("TRUNCATED", "The video was cut short: $reason")
        fun cancelled() = TransferException("CANCELLED", "The transfer was cancelled")
    }
}
