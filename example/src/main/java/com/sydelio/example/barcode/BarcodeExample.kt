/*
 * Runs each barcode path once from the command line. It parses an AAMVA text file, decodes a
 * PDF417 image, and lists the configured JavaPOS scanners. It then opens the first scanner, feeds
 * the third argument as a scan and prints the parsed result before disconnecting.
 */
package com.sydelio.example.barcode

import com.sydelio.core.preference.PreferenceStore
import com.sydelio.hardware.barcode.BarcodeFormat
import com.sydelio.hardware.barcode.JposBarcodeScannerManager
import com.sydelio.hardware.barcode.JvmBarcodeDecoder
import com.sydelio.hardware.barcode.ScannerLoadResult
import com.sydelio.hardware.barcode.parse
import com.sydelio.hardware.barcode.toParseResults
import java.io.File
import jpos.Scanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path
import kotlin.system.exitProcess

/**
 * Args: an AAMVA text file, an image with a PDF417 code, and a text to scan (e.g. "item:<uuid>").
 * The scanners come from stubs/jpos.xml (or the file named by -Djpos.config.populatorFile).
 */
fun main(args: Array<String>) {
    runBlocking { run(args) }
    exitProcess(0)
}

private suspend fun run(args: Array<String>) = coroutineScope {
    println("licence: ${parse(File(args[0]).readText())}")
    println("image: ${JvmBarcodeDecoder().decode(Path(args[1]), BarcodeFormat.PDF417)}")

    // The property must be set before `Scanner` and the manager are created. A value passed on the
    // command line is kept; otherwise ../stubs/jpos.xml is used when it exists, else
    // stubs/jpos.xml relative to the working directory.
    if (System.getProperty("jpos.config.populatorFile") == null) {
        System.setProperty("jpos.config.populatorFile", File("../stubs/jpos.xml").takeIf { it.exists() }?.path ?: "stubs/jpos.xml")
    }
    val scanner = Scanner()
    val manager = JposBarcodeScannerManager(PreferenceStore(), scanner, Dispatchers.IO)
    val scanners = manager.listScanners()
    println("scanners: $scanners")
    // Throws if loading did not succeed or no scanner is configured, which ends the example.
    val first = (scanners as ScannerLoadResult.Loaded).scanners.first().logicalName
    println("open $first: ${manager.openScanner(first)}")
    // Subscribes before the scan is fed, so the fed scan is not missed.
    val result = async(start = CoroutineStart.UNDISPATCHED) { manager.toParseResults().first() }
    scanner.feed(args[2].encodeToByteArray(), 27)
    println("scan: ${result.await()}")
    manager.disconnect()
}
