package com.dalrarel.app.data

/** Outcome of a remote command attempt. */
sealed interface CommandResult {
    /** Any other failure, with a human-readable message. */
    data class Error(val message: String) : CommandResult

    /** Command accepted; [ttlSeconds] as reported by the server. */
    data class Sent(val ttlSeconds: Int?) : CommandResult

    /** Device is unreachable. */
    data object Unreachable : CommandResult
}
