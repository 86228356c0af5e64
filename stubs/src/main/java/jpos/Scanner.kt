// STAND-IN: not the JavaPOS Scanner device control (org.javapos:javapos-controls is not served by
// the registry here). A small replacement with only the members JposBarcodeScannerManager calls; it
// binds logical names through the served config loader (jpos.xml) and stands in for the scanner
// device itself: feed() plays a scan, which becomes the next DataEvent.
package jpos

import jpos.events.DataEvent
import jpos.events.DataListener
import jpos.loader.JposServiceLoader
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class Scanner {
    private class Scan(val data: ByteArray, val type: Int)

    private val listeners = CopyOnWriteArrayList<DataListener>()
    private val pending = ArrayDeque<Scan>()
    private val events = Executors.newSingleThreadExecutor { Thread(it, "jpos-scanner-events").apply { isDaemon = true } }
    private var claimed = false
    private var last: Scan? = null

    @get:Synchronized
    var state: Int = JposConst.JPOS_S_CLOSED
        private set

    private var enabled = false
    private var eventsEnabled = false

    var deviceEnabled: Boolean
        @Synchronized get() = enabled
        @Synchronized @Throws(JposException::class)
        set(value) {
            checkOpen()
            if (!claimed) throw JposException(JposConst.JPOS_E_NOTCLAIMED, "Scanner is not claimed")
            enabled = value
            deliverPending()
        }

    var dataEventEnabled: Boolean
        @Synchronized get() = eventsEnabled
        @Synchronized @Throws(JposException::class)
        set(value) {
            checkOpen()
            eventsEnabled = value
            deliverPending()
        }

    val scanData: ByteArray
        @Synchronized @Throws(JposException::class) get() = checkOpen().let { last?.data ?: byteArrayOf() }

    /**
     * This gives the same bytes as scanData, unlike JavaPOS, where the label is the decoded data
     * without the type's header and check characters.
     */
    val scanDataLabel: ByteArray
        @Synchronized @Throws(JposException::class) get() = checkOpen().let { last?.data ?: byteArrayOf() }

    val scanDataType: Int
        @Synchronized @Throws(JposException::class) get() = checkOpen().let { last?.type ?: 0 }

    /** Opens the device that jpos.xml lists under [logicalName]. */
    @Synchronized @Throws(JposException::class)
    fun open(logicalName: String) {
        if (state != JposConst.JPOS_S_CLOSED) throw JposException(JposConst.JPOS_E_ILLEGAL, "Scanner is already open")
        val registry = try {
            JposServiceLoader.getManager().entryRegistry
        } catch (e: Exception) {
            throw JposException(JposConst.JPOS_E_NOSERVICE, "No JavaPOS registry", e)
        }
        if (!registry.hasJposEntry(logicalName)) {
            throw JposException(JposConst.JPOS_E_NOEXIST, "No device named $logicalName in jpos.xml")
        }
        state = JposConst.JPOS_S_IDLE
    }

    /**
     * The timeout is ignored and the claim always succeeds, unlike JavaPOS, where claim fails with
     * a timeout if another holder keeps the device.
     */
    @Synchronized @Throws(JposException::class)
    fun claim(timeout: Int) {
        checkOpen()
        claimed = true
    }

    @Synchronized @Throws(JposException::class)
    fun release() {
        checkOpen()
        if (!claimed) throw JposException(JposConst.JPOS_E_ILLEGAL, "Scanner is not claimed")
        claimed = false
        enabled = false
    }

    @Synchronized @Throws(JposException::class)
    fun close() {
        checkOpen()
        claimed = false
        enabled = false
        eventsEnabled = false
        pending.clear()
        last = null
        state = JposConst.JPOS_S_CLOSED
    }

    fun addDataListener(listener: DataListener) {
        listeners += listener
    }

    fun removeDataListener(listener: DataListener) {
        listeners -= listener
    }

    /** The scanner device reads a barcode: it is queued while the device is enabled, and dropped otherwise. */
    @Synchronized
    fun feed(data: ByteArray, type: Int) {
        if (state == JposConst.JPOS_S_CLOSED || !enabled) return
        pending.addLast(Scan(data, type))
        deliverPending()
    }

    // Delivers the next queued scan as a DataEvent on the control's own thread; as in JavaPOS,
    // delivering it turns dataEventEnabled off until the application turns it back on.
    private fun deliverPending() {
        if (!enabled || !eventsEnabled || pending.isEmpty()) return
        last = pending.removeFirst()
        eventsEnabled = false
        events.execute { listeners.forEach { it.dataOccurred(DataEvent(this, 0)) } }
    }

    private fun checkOpen() {
        if (state == JposConst.JPOS_S_CLOSED) throw JposException(JposConst.JPOS_E_CLOSED, "Scanner is not open")
    }
}
