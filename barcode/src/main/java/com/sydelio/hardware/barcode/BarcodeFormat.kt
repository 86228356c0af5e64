/*
 * Names the two symbologies that a decode request can ask for.
 */
package com.sydelio.hardware.barcode

enum class BarcodeFormat { PDF417, DATA_MATRIX }
