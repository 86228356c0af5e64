package com.sydelio.hardware.nfc

import kotlinx.coroutines.flow.StateFlow

/**
 * Service interface for managing connected NFC readers.
 *
 * Provides reader state information and control methods.
 */
interface NfcReaderService {
    /** List of detected NFC readers. */
    val readers: StateFlow<List<NfcReaderInfo>>

    /** Current card name, if any. */
    val cardName: StateFlow<String?>

    /** Whether reader support is enabled. */
    val isEnabled: Boolean

    /** Refreshes the list of available NFC readers. */
    suspend fun refreshReaders()

    /** Selects a reader by name. */
    suspend fun selectReader(name: String)

    /** Stops the service. */
    fun stop()
}
