package com.sydelio.hardware.barcode

import com.sydelio.core.model.DriversLicense

/**
 * Sealed result type for driver's license scans.
 */
public sealed class LicenseScanResult {
    public data class Success(val license: DriversLicense) : LicenseScanResult()
    /**
     * Failures carry only a message string, not the causing exception.
     */
    public data class Failure(val error: String) : LicenseScanResult()
}
