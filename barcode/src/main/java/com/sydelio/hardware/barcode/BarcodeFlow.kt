/*
 * Maps a scanner's raw barcode stream to parse results, one result per barcode.
 */
package com.sydelio.hardware.barcode

import kotlinx.coroutines.flow.Flow

fun BarcodeScanner.toParseResults(): Flow<ParseResult> = ParsingFlow(observeBarcodes())
