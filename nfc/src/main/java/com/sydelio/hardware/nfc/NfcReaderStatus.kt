package com.sydelio.hardware.nfc

/**
 * Status of an NFC card reader device.
 */
enum class NfcReaderStatus {
    /**
     * Declaration order sets each ordinal and compareTo result; reordering changes both.
     */
    Connected,
    Available,
    Unavailable,
}
