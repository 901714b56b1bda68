// Stand-in for the maker's core library (com.seldaro.core), which no registry serves.
package com.seldaro.core.error

/**
 * A failed API call, typed by where it failed.
 */
sealed class ApiError(override val message: String, override val cause: Throwable? = null) : Exception(message, cause) {
    /** The back end answered with an error status, or with a body that could not be used. */
    class Server(val code: String, message: String, val statusCode: Int) : ApiError(message)

    class Timeout(message: String, cause: Throwable? = null) : ApiError(message, cause)

    class Network(val code: String, message: String, cause: Throwable? = null) : ApiError(message, cause)
}
