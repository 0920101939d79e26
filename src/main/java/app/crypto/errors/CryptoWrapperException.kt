package app.crypto.errors

import java.security.GeneralSecurityException

/**
 * Wrapper exception for crypto operations.
 * Takes any exception and converts it into a GeneralSecurityException,
 * preserving the original message and cause.
 */
class CryptoWrapperException : GeneralSecurityException {
    constructor(message: String) : super(message)

    constructor(message: String, cause: Throwable) : super(message, cause)

    companion object {
        /**
         * Converts a generic exception into a CryptoWrapperException.
         * If the exception is already a CryptoWrapperException, it's thrown
         * directly.
         *
         * @param e The exception to wrap; nothing happens when it is null
         * @throws CryptoWrapperException The wrapped exception, for any non-null [e]
         */
        @Throws(CryptoWrapperException::class)
        fun wrapAndThrow(e: Throwable?) {
            if (e == null) return

            // Already our wrapper type, so it goes out as it is.
            if (e is CryptoWrapperException) {
                throw e
            }

            // Convert other exceptions to our unified type
            throw CryptoWrapperException("Wrapped error: ${e.message}", e)
        }
    }
}
