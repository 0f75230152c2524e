/*
 * Closed set of remote-call failures, each built with a ready user-facing message; the error code
 * and retry delay on the base class can be attached to any subtype but set only inside this
 * module.
 */
package com.telnetec.android.data.remote

import com.telnetec.android.data.model.APIError

sealed class ApiException(message: String) : Exception(message) {

    /** Error code, if any. */
    var errorCode: String? = null
        internal set
    /** Seconds to wait before retrying, if any. */
    var retryAfterSeconds: Int? = null
        internal set

    class Unauthorized(message: String = "Unauthorized - please login again") : ApiException(message)
    class Forbidden : ApiException("You don't have permission to perform this action")
    class NotFound : ApiException("Resource not found")
    class Conflict(message: String) : ApiException(message)
    class Server(message: String, val status: Int? = null) : ApiException(message)
    class Validation(val errors: List<APIError>) : ApiException(errors.joinToString(", ") { it.message })
    class Decoding(message: String) : ApiException("Data error: $message")
    /**
     * Falls back to the cause's class name when it has no message, and initCause keeps the
     * original throwable for stack traces.
     */
    class Network(cause: Throwable) : ApiException("Network error: ${cause.message ?: cause::class.java.simpleName}") {
        init { initCause(cause) }
    }
}
