/*
 * Unchecked exception that carries only a message, with no cause attached.
 */
package com.sydelio.hardware.barcode

internal class BarcodeException(message: String) : RuntimeException(message)
