/*
 * Decodes one image file as the given format, in non-strict mode unless strict is passed.
 */
package com.sydelio.hardware.barcode

import kotlinx.io.files.Path

interface BarcodeDecoder {
    suspend fun decode(imagePath: Path, format: BarcodeFormat, strict: Boolean = false): BarcodeDecodeResult
}
