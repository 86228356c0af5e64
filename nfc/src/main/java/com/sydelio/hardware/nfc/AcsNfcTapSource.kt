package com.sydelio.hardware.nfc

import co.touchlab.kermit.Logger
import javax.smartcardio.CardException
import javax.smartcardio.CardTerminal
import javax.smartcardio.CommandAPDU
import javax.smartcardio.TerminalFactory
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Continuously polls for ACS NFC card readers and emits card UIDs as hex strings.
 *
 * Scans for connected ACS readers in a background loop:
 * 1. Enumerate PC/SC terminals matching ACS naming (excluding SAM slots).
 * 2. Wait for a card to be presented.
 * 3. Send the GET_UID APDU over the card's basic channel.
 * 4. Emit the UID as a hex string.
 * 5. Wait for card removal, then continue polling.
 */
class AcsNfcTapSource internal constructor() : NfcTapSource {

    private val logger = Logger.withTag("AcsNfcTapSource")

    /**
     * With four spare slots tryEmit can hand a tap to a slow collector without suspending; once
     * they are full the tap is dropped, and with no collector it is discarded.
     */
    private val tapsFlow = MutableSharedFlow<String>(extraBufferCapacity = 4)
    override val taps: SharedFlow<String> = tapsFlow.asSharedFlow()

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var job: Job? = null

    /** Starts the background polling loop; does nothing if it is already running. */
    fun start() {
        // Calling start again does nothing, so there is only one polling loop.
        if (job != null) return
        job = scope.launch { runLoop() }
    }

    private suspend fun runLoop() {
        // Runs until the scope is cancelled; a lost reader sends it back to searching.
        while (scope.isActive) {
            val terminal = findTerminal()
            if (terminal == null) {
                // No reader attached: look again in two seconds.
                delay(2000L.milliseconds)
                continue
            }
            try {
                tapLoop(terminal)
            } catch (e: CardException) {
                logger.d(e) { "ACS reader error, retrying" }
                delay(2000L.milliseconds)
            } catch (e: IllegalStateException) {
                // PC/SC service exception
                logger.d(e) { "PC/SC service unavailable, retrying" }
                delay(2000L.milliseconds)
            }
        }
    }

    /** Lists PCSC terminals and picks an ACS reader, skipping SAM slots. */
    private fun findTerminal(): CardTerminal? =
        try {
            // Any listing failure counts as no reader, so the loop simply retries later.
            TerminalFactory.getDefault().terminals().list()
                .firstOrNull { t ->
                    val name = t.name
                    // SAM is checked first, so an ACS reader's SAM slot is skipped even though its
                    // name matches.
                    !name.contains("SAM", ignoreCase = true) &&
                        (
                            name.contains("ACS", ignoreCase = true) ||
                                name.contains("ACR", ignoreCase = true) ||
                                name.contains("ARC", ignoreCase = true)
                        )
                }
        } catch (_: CardException) {
            null
        } catch (_: IllegalStateException) {
            null
        }

    /** Polls for card presence and emits UIDs until the scope is cancelled or the terminal fails. */
    private suspend fun tapLoop(terminal: CardTerminal) {
        while (scope.isActive) {
            // Wait up to 1 second for a card
            if (!terminal.waitForCardPresent(1000L)) continue

            val card =
                try {
                    // "*" accepts whatever protocol the card offers.
                    terminal.connect("*")
                } catch (e: CardException) {
                    logger.d(e) { "Failed to connect to card" }
                    delay(2000L.milliseconds)
                    continue
                }

            try {
                try {
                    val response = card.basicChannel.transmit(GET_UID_COMMAND)
                    // 0x9000 is the ISO 7816 success status; any other status emits nothing.
                    if (response.sw == 0x9000) {
                        // Two lower-case hex digits per byte, e.g. 0x04, 0xA3 give "04a3".
                        val hex = response.data.joinToString("") { "%02x".format(it) }
                        logger.d { "ACS tap: $hex" }
                        tapsFlow.tryEmit(hex)
                    } else {
                        logger.d { "Unexpected APDU status: ${response.sw.toString(16)}" }
                    }
                } catch (e: CardException) {
                    logger.d(e) { "Tap read failed, skipping" }
                }
            } finally {
                // The card is released even when the read failed; an error while disconnecting
                // does not end the loop.
                runCatching { card.disconnect(false) }
            }

            // Wait for card to be removed before polling again
            while (scope.isActive && !terminal.waitForCardAbsent(1000L)) continue
        }
    }

    private companion object {
        /**
         * An Le of 0x00 asks for the whole UID, whatever its length.
         */
        private val GET_UID_COMMAND: CommandAPDU = CommandAPDU(byteArrayOf(0xFF.toByte(), 0xCA.toByte(), 0x00, 0x00, 0x00))
    }
}
