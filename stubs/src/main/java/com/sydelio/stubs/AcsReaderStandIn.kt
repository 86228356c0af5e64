// STAND-IN: not a real card reader. A javax.smartcardio provider that plays an ACS NFC reader
// (its PICC interface and its SAM slot) and the cards tapped on it, for runs and tests without
// the device. Only what AcsNfcTapSource calls does real work.
package com.sydelio.stubs

import java.nio.ByteBuffer
import java.security.Provider
import java.security.Security
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.smartcardio.ATR
import javax.smartcardio.Card
import javax.smartcardio.CardChannel
import javax.smartcardio.CardException
import javax.smartcardio.CardTerminal
import javax.smartcardio.CardTerminals
import javax.smartcardio.CommandAPDU
import javax.smartcardio.ResponseAPDU
import javax.smartcardio.TerminalFactorySpi

object AcsReaderStandIn {
    private const val TYPE = "AcsStandIn"

    /** The reader's PICC interface, where cards are tapped. */
    val reader = StandInTerminal("ACS ACR122U PICC Interface 00 00")

    /** The reader's SAM slot, which a tap source must never use. */
    val samSlot = StandInTerminal("ACS ACR122U SAM Interface 00 01")

    /** Makes this reader the default PC/SC terminal factory; call before the first TerminalFactory.getDefault(). */
    fun install() {
        if (Security.getProvider(TYPE) == null) Security.addProvider(StandInProvider())
        System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", TYPE)
    }

    /**
     * Taps a card with [uid]; its GET UID answers [statusWord] (with the UID only for 9000).
     * The card leaves once read, or, when [resting], stays on the reader until [StandInTerminal.lift].
     */
    fun tap(uid: ByteArray, statusWord: Int = 0x9000, resting: Boolean = false) =
        reader.cards.put(reader.StandInCard(uid, statusWord, resting))

    private class StandInProvider : Provider(TYPE, "1.0", "ACS reader stand-in") {
        init {
            put("TerminalFactory.$TYPE", StandInFactorySpi::class.java.name)
        }
    }

    class StandInFactorySpi(@Suppress("UNUSED_PARAMETER") params: Any?) : TerminalFactorySpi() {
        override fun engineTerminals(): CardTerminals = object : CardTerminals() {
            // The state argument is ignored: both terminals are always listed, unlike
            // javax.smartcardio, where list(state) gives only the terminals in that state.
            override fun list(state: State): List<CardTerminal> = listOf(samSlot, reader)
            // Throws here, where a real CardTerminals blocks until a terminal or card changes.
            override fun waitForChange(timeout: Long): Boolean = throw UnsupportedOperationException()
        }
    }

    class StandInTerminal(private val name: String) : CardTerminal() {
        internal val cards = LinkedBlockingQueue<StandInCard>()
        @Volatile private var present: StandInCard? = null

        /** How many times a caller waited on or connected to this terminal. */
        @Volatile var uses = 0
            private set

        override fun getName(): String = name

        /**
         * The protocol is ignored, so any string connects, unlike a real terminal, which rejects
         * an unsupported protocol.
         */
        override fun connect(protocol: String): Card {
            uses++
            return present ?: throw CardException("No card present")
        }

        override fun isCardPresent(): Boolean = present != null

        override fun waitForCardPresent(timeout: Long): Boolean {
            uses++
            if (present == null) {
                present = if (timeout == 0L) cards.take() else cards.poll(timeout, TimeUnit.MILLISECONDS)
            }
            return present != null
        }

        /** Takes the card off the reader. */
        fun lift() {
            present = null
        }

        override fun waitForCardAbsent(timeout: Long): Boolean {
            val deadline = System.currentTimeMillis() + timeout
            while (present != null && (timeout == 0L || System.currentTimeMillis() < deadline)) Thread.sleep(10)
            return present == null
        }

        internal inner class StandInCard(private val uid: ByteArray, private val statusWord: Int, private val resting: Boolean) : Card() {
            private val channel = object : CardChannel() {
                override fun getCard(): Card = this@StandInCard
                override fun getChannelNumber(): Int = 0
                override fun transmit(command: CommandAPDU): ResponseAPDU {
                    val getUid = command.cla == 0xFF && command.ins == 0xCA && command.p1 == 0 && command.p2 == 0
                    val data = if (getUid && statusWord == 0x9000) uid else byteArrayOf()
                    val sw = if (getUid) statusWord else 0x6D00
                    return ResponseAPDU(data + byteArrayOf((sw shr 8).toByte(), sw.toByte()))
                }
                override fun transmit(command: ByteBuffer, response: ByteBuffer): Int = throw UnsupportedOperationException()
                override fun close() = throw UnsupportedOperationException()
            }

            /**
             * Throws, whereas a real card always gives its ATR.
             */
            override fun getATR(): ATR = throw UnsupportedOperationException()
            override fun getProtocol(): String = "T=1"
            override fun getBasicChannel(): CardChannel = channel
            override fun openLogicalChannel(): CardChannel = throw UnsupportedOperationException()
            override fun beginExclusive() = throw UnsupportedOperationException()
            override fun endExclusive() = throw UnsupportedOperationException()
            override fun transmitControlCommand(controlCode: Int, command: ByteArray): ByteArray =
                throw UnsupportedOperationException()
            override fun disconnect(reset: Boolean) {
                if (present === this && !resting) present = null
            }
        }
    }
}
