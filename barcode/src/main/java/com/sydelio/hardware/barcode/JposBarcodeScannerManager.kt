package com.sydelio.hardware.barcode

import co.touchlab.kermit.Logger
import com.sydelio.core.preference.PreferenceStore
import java.util.concurrent.CancellationException
import jpos.JposConst
import jpos.JposException
import jpos.Scanner
import jpos.config.JposEntry
import jpos.config.JposEntryRegistry
import jpos.events.DataEvent
import jpos.events.DataListener
import jpos.loader.JposServiceLoader
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** JavaPOS-backed [BarcodeScanner]; also picks the scanner and enumerates the installed ones. */
class JposBarcodeScannerManager(
    private val preferences: PreferenceStore,
    private val scanner: Scanner,
    dispatcher: CoroutineDispatcher,
    // jpos.xml's loader manager, touched only when listing scanners.
    private val registryProvider: () -> JposEntryRegistry = ::defaultRegistry,
) : BarcodeScanner {
    /**
     * Production wiring uses a real JavaPOS Scanner on the IO dispatcher.
     */
    constructor(preferences: PreferenceStore) : this(preferences, Scanner(), Dispatchers.IO)

    private val logger = Logger.withTag("JposBarcodeScannerManager")
    internal val log: Logger get() = logger

    override val isAvailable: Boolean = true

    // logical name of the open device, or null. The source of truth for which scanner is in use.
    private val openedNameState = MutableStateFlow<String?>(null)

    /** Logical name of the currently open scanner, or null. Observe or read for the picker. */
    override val openedName: StateFlow<String?> = openedNameState.asStateFlow()

    /**
     * With no collector, emit drops the scan. Beyond one buffered scan, emit suspends the event
     * loop.
     */
    private val scanEvents = MutableSharedFlow<RawBarcode>(extraBufferCapacity = 1)
    private val scans: Flow<RawBarcode> = scanEvents.asSharedFlow()

    // Background work (reconnect, enumeration, close) runs here. SupervisorJob keeps one job from
    // taking the rest down; the handler logs what a job throws.
    private val scope = CoroutineScope(
        dispatcher + SupervisorJob() + CoroutineExceptionHandler { _, throwable ->
            logger.e(throwable) { "Unhandled scanner error" }
        },
    )

    // Serializes every touch of `scanner`.
    private val mutex = Mutex()

    // The name a reconnect is currently trying, non-null from open to outcome.
    private val pendingNameState = MutableStateFlow<String?>(null)

    /** The scanner a reconnect is currently trying, or null. */
    val pendingName: StateFlow<String?> = pendingNameState.asStateFlow()

    /** Last successfully opened scanner; absent until one has been picked. */
    val savedScanner: Flow<String?> = preferences.observe("barcode_scanner")

    // JavaPOS calls the listener from its own thread, so it only forwards here; the data is read
    // on `scope`.
    private val eventChannel = Channel<Unit>(capacity = Channel.UNLIMITED)

    /**
     * Kept in a field so that the same instance is added and removed.
     */
    private val dataListener = DataListener { event -> onDataEvent(event) }

    /**
     * Re-detected on every read.
     */
    val status: CoreScannerStatus
        get() = CoreScannerDetector.detect()

    /**
     * A single reader handles the signals, one scan per signal. Checking openedName under the
     * mutex drops signals that arrive after a close or a failed open.
     */
    init {
        scope.launch {
            for (event in eventChannel) {
                val barcode = mutex.withLock {
                    if (openedNameState.value != null) readBarcode() else null
                } ?: continue
                scanEvents.emit(barcode)
            }
        }
    }

    override fun observeBarcodes(): Flow<RawBarcode> = scans

    /**
     * Tries to reconnect to the last-opened scanner without blocking the caller.
     *
     * [onReconnectFailed] runs when it can't come up; not when there's no target.
     */
    fun reconnect(onReconnectFailed: (String) -> Unit) {
        // With no saved name it returns without calling onReconnectFailed.
        scope.launch {
            val name = preferences.get("barcode_scanner") ?: return@launch
            logger.i { "Reconnecting to $name" }
            pendingNameState.value = name
            val opened = try {
                mutex.withLock { openSafely(name) }
            } finally {
                // Cleared even on cancellation, so pendingName never sticks.
                pendingNameState.value = null
            }
            // The callback runs on scope, outside the mutex.
            if (!opened) onReconnectFailed(name)
        }
    }

    /**
     * Lists installed scanners (logical name + description), sorted by description then name.
     *
     * Serialized with [openScanner] so enumeration and open/reopen/close never overlap.
     */
    suspend fun listScanners(): ScannerLoadResult = scope.async {
        mutex.withLock {
            try {
                ScannerLoadResult.Loaded(loadScannerEntries())
            } catch (e: Exception) {
                logger.e(e) { "Couldn't list the scanners" }
                if (e is ScannerConfigException) ScannerLoadResult.Malformed else ScannerLoadResult.Failed
            } catch (e: LinkageError) {
                logger.e(e) { "Couldn't list the scanners" }
                ScannerLoadResult.Failed
            }
        }
    }.await()

    /**
     * Opens and enables [name]; if a scanner is already open, succeeds only when it's the same one.
     *
     * Returns true once it's enabled and saves it for the next launch; false otherwise, with
     * cleanup already done. Serialized via the mutex (see [listScanners]).
     */
    suspend fun openScanner(name: String): Boolean = scope.async {
        mutex.withLock {
            val opened = openSafely(name)
            // The name is saved only after a successful open and while the lock is still held.
            if (opened) saveScanner(name)
            opened
        }
    }.await()

    /**
     * Drops the current scanner and any saved pick, for a fresh start.
     *
     * Runs on [scope], same mutex as open/list/reconnect, so a reconnect or open can't interleave.
     */
    suspend fun disconnect() {
        scope.async {
            mutex.withLock {
                val name = openedNameState.value
                if (name != null) {
                    scanner.removeDataListener(dataListener)
                    // The listener is removed before closing, so no new signals arrive for this
                    // device.
                    val closeError = closeScanner()
                    if (closeError != null) logger.e(closeError) { "Couldn't disconnect $name" }
                    // Cleared even when the close failed, so a later open starts fresh.
                    openedNameState.value = null
                }
                try {
                    preferences.remove("barcode_scanner")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logger.e(e) { "Couldn't forget the saved scanner" }
                }
            }
        }.await()
    }

    // Stops events and closes the scanner after a failed open.
    private fun detach() {
        scanner.removeDataListener(dataListener)
        closeQuietly()
    }

    // Makes sure no scanner is left open, ignoring the failure when nothing was. Called before a
    // new open and after a failed open.
    private fun closeQuietly() {
        closeScanner()?.let { logger.d { "Nothing to close: ${it.message}" } }
    }

    /** Closes the scanner, returning why it couldn't without throwing (null when it closed). */
    private fun closeScanner(): Throwable? = try {
        scanner.close()
        null
    } catch (e: Exception) {
        e
    } catch (e: LinkageError) {
        e
    }

    /** Runs [openDevice], reporting and detaching on any failure rather than throwing. */
    private fun openSafely(name: String): Boolean = try {
        openDevice(name)
    } catch (e: Exception) {
        logger.e(e) { "Couldn't open $name" }
        detach()
        false
    } catch (e: LinkageError) {
        logger.e(e) { "Couldn't open $name" }
        detach()
        false
    }

    /** Opens, claims, enables and subscribes to [name]; returns whether it's now enabled. */
    private fun openDevice(name: String): Boolean {
        // openedName is set last, so it's only non-null once everything held.
        openedNameState.value?.let {
            // Already open: only same-name is a no-op, no double-subscription.
            return it == name
        }
        // Clears a device left open or claimed without a published name before opening.
        if (scanner.state != JposConst.JPOS_S_CLOSED) closeQuietly()
        try {
            scanner.open(name)
        } catch (e: JposException) {
            logger.e(e) { "Failed to open" }
            return false
        }

        try {
            scanner.claim(CLAIM_TIMEOUT_MS)
        } catch (e: JposException) {
            logger.e(e) { "Claim fail" }
            scanner.close()
            return false
        }

        try {
            scanner.deviceEnabled = true
        } catch (e: JposException) {
            // Released before closing, undoing the steps in reverse order.
            scanner.release()
            scanner.close()
            logger.e(e) { "Failed to enable" }
            return false
        }

        // Listener first, so once data events are enabled a scan reaches us; release + close on
        // failure.
        scanner.addDataListener(dataListener)
        try {
            scanner.dataEventEnabled = true
        } catch (e: JposException) {
            scanner.removeDataListener(dataListener)
            scanner.release()
            scanner.close()
            logger.e(e) { "Couldn't enable data transfer" }
            return false
        }

        // Last write publishes the name; the event loop only reads scans once it's set.
        openedNameState.value = name
        return true
    }

    // Remembers a successful pick; a save failure must not undo a working scanner, so it's only
    // logged.
    private suspend fun saveScanner(name: String) {
        try {
            preferences.save("barcode_scanner", name)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.e(e) { "Couldn't save $name for the next launch" }
        }
    }

    // Reads one scan and forwards raw bytes + type (label decoded for the dev log only), then
    // re-enables events, since JavaPOS turns them off after each DataEvent. The re-enable is the
    // whole point: log on any failure, never rethrow. Runs on `scope`, holding the mutex.
    private fun readBarcode(): RawBarcode? {
        val barcode = try {
            // Whether or not the read succeeds, events are re-enabled below.
            val rawData = scanner.scanData
            val rawLabel = scanner.scanDataLabel
            val symbology = scanner.scanDataType
            logger.d { "Data: ${rawData.decodeToString()}, label: ${rawLabel.decodeToString()}" }
            RawBarcode(rawData, symbology)
        } catch (e: Exception) {
            logger.e(e) { "Failed to read barcode" }
            null
        } catch (e: LinkageError) {
            logger.e(e) { "Failed to read barcode" }
            null
        }
        try {
            scanner.dataEventEnabled = true
        } catch (e: Exception) {
            logger.e(e) { "Couldn't re-enable data events; scans will stop" }
        } catch (e: LinkageError) {
            logger.e(e) { "Couldn't re-enable data events; scans will stop" }
        }
        return barcode
    }

    // Loads jpos.xml and returns the Scanner entries, sorted by description then name.
    // Throws ScannerConfigException (via readProperty or the load guard below) for a structural
    // jpos.xml error, so callers map it to Malformed rather than a generic failure.
    private fun loadScannerEntries(): List<ScannerInfo> {
        // The registry is fetched on every call.
        val registry = registryProvider()
        val populator = registry.regPopulator
        // Without a populator, the load check is skipped.
        if (populator != null) {
            // A jpos.xml that failed to load is reported the same way as a missing property.
            populator.lastLoadException?.let {
                throw ScannerConfigException("jpos.xml didn't load", it)
            }
        }
        // Non-Scanner entries are skipped, but any entry lacking deviceCategory aborts the whole
        // list.
        return registry.entries.toList()
            .filterIsInstance<JposEntry>()
            .filter { readProperty(it, "deviceCategory") == "Scanner" }
            .map { ScannerInfo(it.logicalName, readProperty(it, "productDescription").toString()) }
            .sortedWith(compareBy({ it.description }, { it.logicalName }))
    }

    // A required property, or a structural jpos.xml error (ScannerConfigException) listing the
    // scanners catches without crashing.
    private fun readProperty(entry: JposEntry, property: String): Any = entry.getPropertyValue(property)
        ?: throw ScannerConfigException("${entry.logicalName} in jpos.xml has no $property")

    // Runs on a JavaPOS thread, so it only signals the event loop.
    private fun onDataEvent(
        @Suppress("UNUSED_PARAMETER") event: DataEvent,
    ) {
        // The channel is unlimited, so trySend does not drop a signal while it is open.
        eventChannel.trySend(Unit)
    }

    private class ScannerConfigException(message: String, cause: Throwable? = null) : Exception(message, cause)

    private companion object {
        // Milliseconds to wait for an exclusive claim.
        const val CLAIM_TIMEOUT_MS = 1000

        /** jpos.xml's entry registry from the JavaPOS service loader. */
        fun defaultRegistry(): JposEntryRegistry = JposServiceLoader.getManager().entryRegistry
    }
}
