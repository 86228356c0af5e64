package com.sydelio.hardware.print

import androidx.compose.ui.graphics.toPixelMap
import com.sydelio.hardware.print.model.PageConfig
import com.sydelio.hardware.print.model.PrintElement
import com.sydelio.hardware.print.model.PrintJob
import com.sydelio.hardware.print.model.PrintResult
import com.sydelio.hardware.print.model.Printer
import com.sydelio.hardware.print.model.PrinterDriver
import com.sydelio.hardware.print.model.printContent
import com.sydelio.hardware.print.model.printableHeightPx
import com.sydelio.hardware.print.model.printableWidthPx
import com.sun.management.UnixOperatingSystemMXBean
import java.io.File
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path
import org.apache.pdfbox.Loader

class PrintingTest {
    private val service = DesktopPrintService(PrinterDiscovery(), TcpPrinterTransport())

    /** Prints [job] to a printer listening on 127.0.0.1 and returns the result and the bytes that arrived. */
    private fun printToListener(driver: PrinterDriver, job: (Printer) -> PrintJob): Pair<PrintResult, ByteArray> {
        // Port 0 picks a free port; the loopback bind keeps the listener off the network.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            var received = ByteArray(0)
            // readBytes runs until the client closes, so received holds the whole job.
            val reader = thread { server.accept().use { received = it.getInputStream().readBytes() } }
            val printer = Printer(name = "test", identifier = "127.0.0.1:${server.localPort}", driver = driver)
            val result = runBlocking { service.print(job(printer), PrintSupport()) }
            // The wait is capped at ten seconds so a stuck print cannot hang the test.
            reader.join(10_000)
            return result to received
        }
    }

    @Test
    fun `P6 opening the drawer sends the drawer pulse alone`() {
        val (result, bytes) = printToListener(PrinterDriver.StarMicronics) {
            PrintJob.Receipt(it, openDrawer.elementsFor(toPrinterType(it.driver)), openCashDrawer = true)
        }
        assertEquals(PrintResult.Success, result)
        // Only that single byte arrives, with no raster before or after it.
        assertContentEquals(byteArrayOf(0x07), bytes)
    }

    @Test
    fun `P7 a receipt on a Star printer arrives as a raster of the rendered receipt`() {
        val elements = printContent { writeText("Example Recycling", PrintElement.TextStyle.Title); addDivider(PrintElement.DividerStyle.Solid) }
        val (result, bytes) = printToListener(PrinterDriver.StarMicronics) { PrintJob.Receipt(it, elements, openCashDrawer = false) }
        assertEquals(PrintResult.Success, result)

        val bitmap = PrintElementRenderer.renderToBitmap(elements, 576)!!
        // The 16 bytes every job starts with; the last 4 bytes close it.
        val header = byteArrayOf(0x1B, '@'.code.toByte(), 0x1B, 0x1E, 'a'.code.toByte(), 0x01, 0x1B, '*'.code.toByte(), 0x72, 'A'.code.toByte(),
            0x1B, '*'.code.toByte(), 0x72, 'P'.code.toByte(), 0x30, 0x00)
        assertContentEquals(header, bytes.copyOfRange(0, header.size))
        assertContentEquals(byteArrayOf(0x1B, '*'.code.toByte(), 0x72, 'B'.code.toByte()), bytes.copyOfRange(bytes.size - 4, bytes.size))
        // Each raster row is 3 lead bytes plus 576 / 8 = 72 data bytes, 75 in all.
        val rowSize = 3 + 576 / 8
        // Rows fill everything between header and trailer, one per bitmap line.
        assertEquals(bitmap.height, (bytes.size - header.size - 4) / rowSize)

        // A dark pixel of the rendered receipt is a set bit in its row.
        val pixels = bitmap.toPixelMap()
        // Finds the topmost dark pixel, leftmost within its row.
        val (x, y) = (0 until bitmap.height).firstNotNullOf { y -> (0 until 576).firstOrNull { pixels[it, y].red < 0.2f }?.let { it to y } }
        val row = header.size + y * rowSize
        assertEquals('b'.code.toByte(), bytes[row])
        // Bits run high to low: pixel x = 10 sits in data byte 1 under mask 0x20.
        assertTrue(bytes[row + 3 + x / 8].toInt() and (0x80 shr (x % 8)) != 0)
    }

    @Test
    fun `P8 a label on a Zebra printer arrives as one ZPL label, a receipt is refused`() {
        val label = ItemLabelDocument(item("Brass", 250, "100.00"), account)
        val elements = label.elementsFor(PrinterType.ThermalLabel)
        // Two copies must appear as ^PQ2 in the one label.
        val (result, bytes) = printToListener(PrinterDriver.Zebra) { PrintJob.Label(it, elements, copies = 2) }
        assertEquals(PrintResult.Success, result)
        val zpl = bytes.decodeToString()
        assertTrue(zpl.startsWith("^XA") && zpl.trimEnd().endsWith("^XZ"))
        for (field in listOf("^FDBrass^FS", "^FDAcme Metals^FS", "^FDGROSS:^FS", "^FD350^FS", "^BXN,", "^FD${texts(elements).last()}^FS", "^PQ2,")) {
            assertContains(zpl, field)
        }

        val refused = runBlocking {
            service.print(PrintJob.Receipt(Printer("zebra", "127.0.0.1:9", PrinterDriver.Zebra), elements, false), PrintSupport())
        }
        assertEquals(PrintResult.Error("Zebra printers only support label printing"), refused)

        // ^, _ and ~ in texts and in the Data Matrix reach the printer as field data, not as commands.
        val marked = printContent { writeText("Cu_Brass ~50%"); addKeyValue("A^FS", "x_y"); addTable(listOf("H~1")) { addRow("r^XZ") }; addBarcode("item:^XZ~_") }
        // Each field decodes back to the text it was given, in order.
        assertEquals(texts(marked), zplFields(printToListener(PrinterDriver.Zebra) { PrintJob.Label(it, marked) }.second.decodeToString()))
    }

    /** The field data a Zebra printer reads: ^FD runs to the next command, and a ^FH field is hex-decoded. */
    private fun zplFields(zpl: String): List<String> = zpl.split("^FS").filter { "^FD" in it }.map { field ->
        val data = field.substringAfter("^FD").takeWhile { it != '^' && it != '~' }
        // In a ^FH field, _ and two hex digits stand for one character: _5E gives ^.
        if ("^FH" !in field) data else data.replace(Regex("_([0-9a-fA-F]{2})")) { it.groupValues[1].toInt(16).toChar().toString() }
    }

    @Test
    fun `a printer that does not answer gives an Error`() {
        // The port is released at once, so nothing listens on it when printing.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val printer = Printer("gone", "127.0.0.1:$port", PrinterDriver.StarMicronics)
        val result = runBlocking { service.print(PrintJob.Receipt(printer, printContent { writeText("x") }, false), PrintSupport()) }
        assertIs<PrintResult.Error>(result)
    }

    @Test
    fun `a printer that resets the connection gives an Error and leaves no socket open`() {
        // The cast needs a Unix JVM, where the open descriptor count is available.
        val os = ManagementFactory.getOperatingSystemMXBean() as UnixOperatingSystemMXBean
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { server ->
            thread { repeat(4) { server.accept().run { getInputStream().read(); setSoLinger(true, 0); close() } } }
            val printer = Printer("reset", "127.0.0.1:${server.localPort}", PrinterDriver.StarMicronics)
            fun send() = runBlocking { service.print(PrintJob.Receipt(printer, printContent { writeText("x") }, false), PrintSupport()) }
            // A first print before the baseline, so one-time setup does not count as a leak.
            send()
            val open = os.openFileDescriptorCount
            repeat(3) { assertIs<PrintResult.Error>(send()) }
            // Three failed prints must not leave more descriptors open than before them.
            assertTrue(os.openFileDescriptorCount <= open)
        }
    }

    @Test
    fun `P9 and P11 an empty system document prints nothing without a dialog, and the printer watch ends`() = runBlocking {
        val empty = PrintJob.Document(Printer("Office"), emptyList(), "Nothing")
        // An empty document still reports Success.
        assertEquals(PrintResult.Success, service.print(empty, PrintSupport()))
        // toList returns only if the watch flow completes; a flow that never ends hangs the test.
        service.watchPrinters(2.seconds).toList()
        // Gives runBlocking a Unit result, as a test function needs.
        Unit
    }

    @Test
    fun `P10 a document longer than a page is exported as a PDF of several pages`() = runBlocking {
        // Sixty lines must need exactly two pages.
        val elements = printContent { repeat(60) { writeText("Line $it of the price list") } }
        val file = File.createTempFile("export", ".pdf").apply { deleteOnExit() }
        PdfExporter().write("Long", elements, Path(file.path))
        Loader.loadPDF(file).use { assertEquals(2, it.numberOfPages) }

        // The nanoTime suffix keeps an earlier file from being found.
        val none = File(file.parentFile, "none-${System.nanoTime()}.pdf")
        PdfExporter().write("Empty", emptyList(), Path(none.path))
        // Exporting nothing creates no file at all.
        assertFalse(none.exists())
    }

    @Test
    fun `a table longer than the page left is split by rows over the next pages`() {
        val elements = printContent {
            writeText("Price list")
            addTable(listOf("Commodity", "Price")) { repeat(200) { addRow("Row $it", "$it.00") } }
            writeText("End")
        }
        val (widthPx, heightPx) = printableWidthPx(PageConfig(), 300) to printableHeightPx(PageConfig(), 300)
        val pages = DocumentPaginator.paginate(elements, widthPx, heightPx, 300)
        assertTrue(pages.size > 2)
        // Every page must fit the printable height as the renderer measures it.
        pages.forEach { assertTrue(PrintElementRenderer.measureElements(it, widthPx, 300, document = true).sum() <= heightPx) }
        val rows = pages.flatten().filterIsInstance<PrintElement.ColumnsElement>().flatMap { it.rows.map { row -> row[0] } }
        // All 200 rows survive the split, in order, none repeated.
        assertEquals(List(200) { "Row $it" }, rows)
        // The text after the table ends the last page.
        assertEquals(elements.last(), pages.last().last())
    }
}
