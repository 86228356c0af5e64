package com.sydelio.hardware.barcode

/**
 * Information about a scanner.
 *
 * @param logicalName Logical name of the scanner
 * @param description Human-readable description of the scanner
 */
data class ScannerInfo(
    val logicalName: String,
    val description: String
)
