/*
 * Enumerates four status values, NotInstalled through Running, plus Unknown.
 */
package com.sydelio.hardware.barcode

enum class CoreScannerStatus {
    NotInstalled,
    NotRunning,
    Running,
    Unknown,
}
