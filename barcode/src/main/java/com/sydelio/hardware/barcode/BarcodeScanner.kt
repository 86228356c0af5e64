/*
 * Reports whether a scanner is available, an observable opened name, and a stream of raw barcodes.
 */
package com.sydelio.hardware.barcode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface BarcodeScanner {
    val isAvailable: Boolean
    val openedName: StateFlow<String?>
    fun observeBarcodes(): Flow<RawBarcode>
}
