/*
 * Success carries the decoded text and an optional clockwise turn. Failure carries a message and a
 * reason, which is NoBarcode unless one is given.
 */
package com.sydelio.hardware.barcode

sealed class BarcodeDecodeResult {
    data class Success(val data: String, val clockwiseTurn: Int?) : BarcodeDecodeResult()
    data class Failure(val error: String, val reason: FailureReason = FailureReason.NoBarcode) : BarcodeDecodeResult()

    enum class FailureReason {
        NoBarcode,
        UnreadableImage,
    }
}
