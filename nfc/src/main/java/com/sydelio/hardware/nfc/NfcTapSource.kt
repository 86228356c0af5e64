package com.sydelio.hardware.nfc

import kotlinx.coroutines.flow.SharedFlow

/**
 * Source of NFC card tap events.
 *
 * Each emission is the hex-encoded card UID (e.g. "04a3b2c1").
 *
 * [AcsNfcTapSource] polls for ACS readers via PC/SC and emits card UIDs.
 */
interface NfcTapSource {
    /** Hot flow of hex-encoded card UIDs, one per tag tap. */
    val taps: SharedFlow<String>
}
