/*
 * Tests the ACS tap source against the reader that `AcsReaderStandIn` installs, and the no-op
 * reader service. The first test collects exactly three taps while four cards are presented: a
 * good card, a refused card, a card left resting, and a card after the resting one is lifted. It
 * also checks that the SAM slot is never used.
 */
package com.sydelio.hardware.nfc

import com.sydelio.stubs.AcsReaderStandIn
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class AcsNfcTapSourceTest {
    @Test
    fun `taps arrive as lower-case hex in order, a refused card emits nothing, a card left on the reader is read once and the SAM slot is unused`() = runBlocking {
        AcsReaderStandIn.install()
        val source = startedAcsNfcTapSource()
        // `UNDISPATCHED` starts collecting before the first tap, and `take(3)` ends the collection
        // after the third emission.
        val taps = async(start = CoroutineStart.UNDISPATCHED) { source.taps.take(3).toList() }

        AcsReaderStandIn.tap(byteArrayOf(0x04, 0xA3.toByte(), 0xB2.toByte(), 0xC1.toByte()))
        // The refused card must emit nothing, so it is absent from the expected list.
        AcsReaderStandIn.tap(byteArrayOf(0x01, 0x02), statusWord = 0x6A81)
        AcsReaderStandIn.tap(byteArrayOf(0xDE.toByte(), 0xAD.toByte()), resting = true)
        // The card stays on the reader for 2.5 s and must still appear once in the result.
        delay(2500)
        // Lifting the resting card lets the next tap count as a new card.
        AcsReaderStandIn.reader.lift()
        AcsReaderStandIn.tap(byteArrayOf(0xBE.toByte(), 0xEF.toByte()))

        // UIDs arrive as lower-case hex with no separators, in tap order.
        assertEquals(listOf("04a3b2c1", "dead", "beef"), withTimeout(10_000) { taps.await() })
        assertEquals(0, AcsReaderStandIn.samSlot.uses)
    }

    @Test
    fun `the no-op service has no readers, no card and is off`() {
        val service = noopNfcReaderService()
        assertTrue(service.readers.value.isEmpty())
        assertNull(service.cardName.value)
        assertFalse(service.isEnabled)
    }
}
