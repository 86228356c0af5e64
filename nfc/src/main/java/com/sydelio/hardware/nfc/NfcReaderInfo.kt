package com.sydelio.hardware.nfc

/**
 * Information about an NFC card reader device.
 */
data class NfcReaderInfo(
    val name: String,
    val status: NfcReaderStatus,
)
