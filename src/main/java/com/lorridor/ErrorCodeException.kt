package com.lorridor

import java.io.IOException

/**
 * File error that carries an error code such as "FILE_NOT_FOUND".
 */
class ErrorCodeException(
    val code: String,
    message: String
) : IOException(message)
