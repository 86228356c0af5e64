package com.sydelio.hardware.barcode

/**
 * Holds the outcome of loading scanners: a list when loaded, otherwise Failed or Malformed.
 */
sealed interface ScannerLoadResult {
    data class Loaded(val scanners: List<ScannerInfo>) : ScannerLoadResult
    data object Failed : ScannerLoadResult
    data object Malformed : ScannerLoadResult
}
