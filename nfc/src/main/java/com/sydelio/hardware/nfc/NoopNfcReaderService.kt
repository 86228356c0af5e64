package com.sydelio.hardware.nfc

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * No-op implementation of [NfcReaderService].
 *
 * Reports no readers and no card name, is never enabled, and all methods return without side effects.
 */
internal object NoopNfcReaderService : NfcReaderService {
    /**
     * Neither state is ever assigned after creation, so readers always holds an empty list and
     * cardName stays null.
     */
    private val readersState = MutableStateFlow<List<NfcReaderInfo>>(emptyList())
    override val readers: StateFlow<List<NfcReaderInfo>> = readersState.asStateFlow()

    private val cardNameState = MutableStateFlow<String?>(null)
    override val cardName: StateFlow<String?> = cardNameState.asStateFlow()

    override val isEnabled: Boolean = false

    /**
     * These return at once without suspending; selectReader ignores any name.
     */
    override suspend fun refreshReaders() {}

    override suspend fun selectReader(name: String) {}

    override fun stop() {}
}
