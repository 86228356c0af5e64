package com.sydelio.hardware.barcode

/**
 * Holds raw scanner output: the payload bytes and a numeric type code.
 */
class RawBarcode(val bytes: ByteArray, val barcodeType: Int)
