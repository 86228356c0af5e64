/*
 * Tests `JposBarcodeScannerManager` against the JavaPOS scanners configured in stubs/jpos.xml, and
 * `CoreScannerDetector` against a fake /proc tree and service-status text. Each test instance
 * writes to its own Preferences node, removed after each test, so saved scanner names do not carry
 * between tests or into the com/sydelio node that `PreferenceStore` uses by default. The scanner
 * tests follow the order of real use: list, open, receive scans, disconnect, then reconnect from a
 * saved name. Scans are injected with `feed` on the same `Scanner` instance that was handed to the
 * manager.
 */
package com.sydelio.hardware.barcode

import com.sydelio.core.preference.PreferenceStore
import java.io.File
import java.nio.file.Files
import java.util.prefs.Preferences
import jpos.Scanner
import jpos.config.simple.SimpleEntryRegistry
import jpos.config.simple.xml.JavaxRegPopulator
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

// The scanners are the stand-in's, listed in stubs/jpos.xml (see the surefire configuration).
class JposBarcodeScannerManagerTest {
    /**
     * `System.nanoTime` in the node name keeps runs, and test instances, from sharing keys.
     */
    private val node = Preferences.userRoot().node("com/sydelio/test/scanner-${System.nanoTime()}")
    private val preferences = PreferenceStore(node)

    /**
     * Deletes the node with all its keys after each test.
     */
    @AfterTest
    fun removeNode() = node.removeNode()

    /**
     * Each call gets a new `Scanner` unless the test needs to keep one to feed scans into it.
     */
    private fun manager(scanner: Scanner = Scanner()) = JposBarcodeScannerManager(preferences, scanner, Dispatchers.IO)

    @Test
    fun `B4 lists the scanners of jpos xml sorted by description, a broken file as Malformed, else Failed`() = runBlocking {
        // The cast fails the test if loading did not give `Loaded`.
        val loaded = manager().listScanners() as ScannerLoadResult.Loaded
        // Expects the scanners ordered by their description, listed here by logical name.
        assertEquals(listOf("HoneywellXenon", "ZebraDS2208"), loaded.scanners.map { it.logicalName })

        // Truncated XML: the populator's load leaves a registry built from a broken file, which
        // must be reported as `Malformed`.
        val broken = File.createTempFile("jpos", ".xml").apply { writeText("<JposEntries><JposEntry"); deleteOnExit() }
        val populator = JavaxRegPopulator().apply { load(broken.path) }
        val malformed = JposBarcodeScannerManager(preferences, Scanner(), Dispatchers.IO) { SimpleEntryRegistry(populator) }
        assertEquals(ScannerLoadResult.Malformed, malformed.listScanners())

        // A registry factory that throws gives `Failed`, kept apart from a file that merely does
        // not parse.
        val failing = JposBarcodeScannerManager(preferences, Scanner(), Dispatchers.IO) { error("no loader") }
        assertEquals(ScannerLoadResult.Failed, failing.listScanners())
    }

    @Test
    fun `B5 an opened scanner delivers its scans, holds its name and is remembered until disconnect`() = runBlocking {
        val scanner = Scanner()
        val manager = manager(scanner)
        // A second open while one scanner is open returns false and leaves the first one's name in
        // place.
        assertTrue(manager.openScanner("ZebraDS2208"))
        assertFalse(manager.openScanner("HoneywellXenon"))
        assertEquals("ZebraDS2208", manager.openedName.value)
        // The opened name is also persisted and read back through `savedScanner`.
        assertEquals("ZebraDS2208", manager.savedScanner.first())

        repeat(2) { n ->
            val scan = async(start = CoroutineStart.UNDISPATCHED) { manager.observeBarcodes().first() }
            scanner.feed("item:$n".encodeToByteArray(), 27)
            // The timeout turns a lost scan into a test failure instead of a hang.
            val barcode = withTimeout(5_000) { scan.await() }
            assertContentEquals("item:$n".encodeToByteArray(), barcode.bytes)
            assertEquals(27, barcode.barcodeType)
        }

        // Disconnecting clears both the in-memory name and the saved `barcode_scanner` key.
        manager.disconnect()
        assertNull(manager.openedName.value)
        assertNull(preferences.get("barcode_scanner"))
    }

    @Test
    fun `B5 a new manager reconnects to the saved scanner, or calls back with the name it could not open`() = runBlocking {
        // Saved before the manager exists, as after a restart. The callback runs only when opening
        // fails, so `error` there fails the test.
        preferences.save("barcode_scanner", "HoneywellXenon")
        val manager = manager()
        manager.reconnect { error("should have opened $it") }
        // Opening may finish later, so the test waits for the first non-null name.
        assertEquals("HoneywellXenon", withTimeout(5_000) { manager.openedName.first { it != null } })
        manager.disconnect()

        // A name absent from jpos.xml cannot be opened, and the callback receives that name.
        preferences.save("barcode_scanner", "Unplugged")
        val failed = CompletableDeferred<String>()
        manager().reconnect { failed.complete(it) }
        assertEquals("Unplugged", withTimeout(5_000) { failed.await() })
    }

    @Test
    fun `B6 CoreScanner is not installed, running or not running`() {
        // A temp directory plays /proc, and a file named cscore stands for the installed program.
        // With no such file the result is `NotInstalled`.
        val dir = Files.createTempDirectory("proc").toFile()
        val cscore = File(dir, "cscore")
        assertEquals(CoreScannerStatus.NotInstalled, CoreScannerDetector.detectFromProc(cscore, dir))
        cscore.writeText("")
        File(dir, "1").mkdir()
        // The cmdline arguments are NUL-separated. A process whose cmdline does not name cscore
        // leaves the status at `NotRunning`.
        File(dir, "1/cmdline").writeText("/sbin/init\u0000")
        assertEquals(CoreScannerStatus.NotRunning, CoreScannerDetector.detectFromProc(cscore, dir))
        File(dir, "42").mkdir()
        // A process running /usr/bin/cscore, here with an extra -d argument, makes the status
        // `Running`.
        File(dir, "42/cmdline").writeText("/usr/bin/cscore\u0000-d\u0000")
        assertEquals(CoreScannerStatus.Running, CoreScannerDetector.detectFromProc(cscore, dir))
        dir.deleteRecursively()

        // `parseStatus` is an extension declared inside `CoreScannerDetector`, so it is callable
        // only within this scope.
        with(CoreScannerDetector) {
            // The STATE line decides the result: RUNNING gives `Running`, STOPPED gives
            // `NotRunning`, and text without a state gives `Unknown`.
            assertEquals(CoreScannerStatus.Running, "SERVICE_NAME: CoreScanner\n STATE              : 4  RUNNING".parseStatus())
            assertEquals(CoreScannerStatus.NotRunning, "SERVICE_NAME: CoreScanner\n STATE              : 1  STOPPED".parseStatus())
            assertEquals(CoreScannerStatus.Unknown, "[SC] OpenService FAILED 1060".parseStatus())
        }
    }
}
