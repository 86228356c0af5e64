package com.sydelio.hardware.barcode

private class BarcodeException(message: String) : RuntimeException(message)
