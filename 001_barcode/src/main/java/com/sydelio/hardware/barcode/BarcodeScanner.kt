package com.sydelio.hardware.barcode

import kotlinx.coroutines.flow.Flow

interface BarcodeScanner {
    fun isAvailable(): Boolean
    fun observeBarcodes(): Flow<RawBarcode>
}
