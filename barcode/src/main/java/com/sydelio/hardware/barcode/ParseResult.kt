package com.sydelio.hardware.barcode

/**
 * Holds the outcome of parsing one barcode: any parsed value, or a failure message.
 */
sealed interface ParseResult {
    data class Valid(val data: Any) : ParseResult
    data class ParseFailure(val message: String) : ParseResult
}
