package com.sydelio.hardware.print.model

/** Outcome of a print submission. */
sealed interface PrintResult {
    /** The job was printed. */
    data object Success : PrintResult

    /** The job was cancelled. */
    data object Cancelled : PrintResult

    /** The job failed; [message] describes why. */
    data class Error(val message: String, val cause: Throwable? = null) : PrintResult
}
