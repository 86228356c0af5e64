/*
 * Sends a print job to a printer according to its driver type, doing the work on the IO
 * dispatcher. Star jobs are rendered to a bitmap and rasterized, and Zebra label jobs are rendered
 * to ZPL. Both end as bytes that TcpPrinterTransport sends to the host and port parsed from the
 * printer identifier. System jobs go to SystemPrintTask instead. Failures other than cancellation
 * are logged and returned as PrintResult.Error rather than thrown.
 */
package com.sydelio.hardware.print

import co.touchlab.kermit.Logger
import com.sydelio.hardware.print.model.PrintJob
import com.sydelio.hardware.print.model.PrintResult
import com.sydelio.hardware.print.model.Printer
import com.sydelio.hardware.print.model.PrinterDriver
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * Print service for **JVM / desktop** targets.
 *
 * Printers are watched through [PrinterDiscovery]. Star jobs are rendered to a
 * raster and Zebra jobs to ZPL; both are sent as raw bytes to the printer's
 * `host[:port]` identifier through [TcpPrinterTransport].
 */
class DesktopPrintService(
    private val discovery: PrinterDiscovery,
    private val transport: TcpPrinterTransport,
) {

    internal val logger = Logger.withTag("DesktopPrintService")

    fun watchPrinters(timeout: Duration = 5.seconds): Flow<Printer> =
        discovery.discoverPrinters(timeout)

    /**
     * Each branch produces its own PrintResult. The when has no else, so a new PrinterDriver value
     * needs a branch here before this compiles.
     */
    suspend fun print(job: PrintJob, support: PrintSupport): PrintResult =
        withContext(Dispatchers.IO) {
            try {
                when (job.printer.driver) {
                    PrinterDriver.StarMicronics -> printStar(job)
                    PrinterDriver.Zebra         -> printZebra(job)
                    PrinterDriver.System        -> printSystem(job)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that coroutine cancellation propagates instead of
                // being reported as a failed print.
                throw e
            } catch (e: Exception) {
                logger.e(e) { "Print failed" }
                // An exception without a message gets a fixed text, and the exception itself is
                // kept in the result.
                PrintResult.Error(e.message ?: "Unknown print error", e)
            }
        }

    private suspend fun printStar(job: PrintJob): PrintResult {
        val bitmap = PrintElementRenderer.renderToBitmap(
            elements = job.elements,
            widthPx = job.printer.paperWidthPx,
        )
        logger.i { "Rendered bitmap: ${bitmap?.width}x${bitmap?.height}" }

        // Only a Receipt can request the drawer. Other job types, or a null flag, count as false.
        val drawer = (job as? PrintJob.Receipt)?.openCashDrawer ?: false
        // With a bitmap, the drawer flag goes into the raster. With no bitmap but a drawer
        // request, one BEL byte is sent. With neither, the job ends as Success and no connection
        // is made.
        val data = if (bitmap != null) {
            EscPosRasterizer.toEscPosRaster(bitmap, drawer)
        } else if (drawer) {
            byteArrayOf(0x07.toByte()) // BEL only
        } else {
            logger.e { "Star print job has no content and drawer is not requested" }
            return PrintResult.Success
        }
        logger.i { "Raster data size: ${data.size} bytes" }
        // A null identifier ends the job with an error, after rendering but before any network
        // call.
        val address = job.printer.identifier ?: return PrintResult.Error("No printer identifier")
        val (host, port) = parseAddress(address)
        return transport.sendToPrinter(host = host, port = port, bytes = data)
    }

    private suspend fun printZebra(job: PrintJob): PrintResult {
        // Receipts sent to a Zebra printer are rejected before anything is rendered.
        if (job !is PrintJob.Label) {
            return PrintResult.Error("Zebra printers only support label printing")
        }
        val zpl = ZplRenderer.render(
            elements = job.elements,
            config = job.labelConfig,
            dpi = job.printer.dpi,
            copies = job.copies,
        )
        logger.i { "ZPL data size: ${zpl.length} chars" }
        val address = job.printer.identifier ?: return PrintResult.Error("No printer identifier")
        val (host, port) = parseAddress(address)
        // The ZPL text is encoded as UTF-8 before sending.
        return transport.sendToPrinter(host = host, port = port, bytes = zpl.toByteArray(Charsets.UTF_8))
    }

    private suspend fun printSystem(job: PrintJob): PrintResult =
        withContext(Dispatchers.IO) {
            printSystemJob(job, transport)
        }

    // The System path prints through the OS dialog (SystemPrintTask); the TCP transport is not used.
    private suspend fun CoroutineScope.printSystemJob(job: PrintJob, transport: TcpPrinterTransport): PrintResult =
        SystemPrintTask(job, this@DesktopPrintService)(this)

    // Splits "host[:port]", falling back to port 9100.
    private fun parseAddress(address: String): Pair<String, Int> {
        val parts = address.split(":")
        val host = parts[0]
        // For example, "lab:9101" gives port 9101, while "lab:abc" and "lab" both give 9100.
        val port = if (parts.size > 1) parts[1].toIntOrNull() ?: 9100 else 9100
        return host to port
    }
}
