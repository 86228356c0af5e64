package com.sydelio.hardware.print

import com.sydelio.core.common.value.Money
import com.sydelio.core.common.value.Price
import com.sydelio.core.common.value.PriceVariableValue
import com.sydelio.core.common.value.Weight
import com.sydelio.core.model.Contract
import com.sydelio.core.model.DocumentType
import com.sydelio.core.model.Item
import com.sydelio.core.model.ItemId
import com.sydelio.core.model.ItemType
import com.sydelio.core.model.Location
import com.sydelio.core.model.Lot
import com.sydelio.core.model.PackageId
import com.sydelio.core.model.Payment
import com.sydelio.core.model.Ticket
import com.sydelio.core.model.TicketStatus
import com.sydelio.core.model.User
import com.sydelio.core.model.price.PriceListItem
import com.sydelio.core.model.price.PriceTier
import com.sydelio.core.model.weight.PricingUnit
import com.sydelio.core.model.weight.UnitOfMeasure
import com.sydelio.domain.AccountRepository
import com.sydelio.domain.ItemRepository
import com.sydelio.domain.JobRepository
import com.sydelio.domain.LocationRepository
import com.sydelio.domain.SiteRepository
import com.sydelio.domain.UserRepository
import com.sydelio.hardware.barcode.BarcodeFormat
import com.sydelio.hardware.barcode.BarcodeDecodeResult
import com.sydelio.hardware.barcode.JvmBarcodeDecoder
import com.sydelio.hardware.barcode.ParseResult
import com.sydelio.hardware.barcode.ParsingFlow
import com.sydelio.hardware.barcode.RawBarcode
import com.sydelio.hardware.print.model.PrintElement
import com.sydelio.hardware.print.model.Printer
import com.sydelio.hardware.print.model.PrinterDriver
import com.sydelio.hardware.print.model.printContent
import androidx.compose.ui.graphics.toAwtImage
import java.io.File
import java.math.BigDecimal
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.io.files.Path

class DocumentsTest {
    @Test
    fun `P1 the builder makes one element per call, bad column weights falling back to equal columns`() {
        // Nine calls give eight elements: the second addColumns has only an empty block and adds
        // nothing.
        val elements = printContent {
            writeText("Title", PrintElement.TextStyle.Title, PrintElement.Alignment.Center)
            addKeyValue("Net:", "1,000 lb")
            addImage(byteArrayOf(1, 2))
            addBarcode("item:x", maxWidthPx = 90)
            // The negative weight makes the table fall back to equal columns.
            addTable(listOf("A", "B"), columnWeights = listOf(2f, -1f)) { addRow("a", "b") }
            addColumns(listOf(1f, 3f)) { addBlock { writeText("left") }; addBlock { writeText("right") } }
            addColumns { addBlock { } }
            addDivider()
            addSpacer(2)
        }
        assertEquals(8, elements.size)
        assertEquals(PrintElement.TextRowElement("Net:", "1,000 lb", PrintElement.TextStyle.Normal, PrintElement.TextStyle.Normal, false), elements[1])
        // Index 4 is the table, after the text, row, image and barcode.
        assertEquals(listOf(1f, 1f), (elements[4] as PrintElement.ColumnsElement).resolvedColumnWeights)
        assertEquals(listOf(1f, 3f), (elements[5] as PrintElement.BlocksElement).getColumnWeights())
        // Image, divider and spacer carry no text, so texts skips them.
        assertEquals(listOf("Title", "Net:", "1,000 lb", "item:x", "A", "B", "a", "b", "left", "right"), texts(elements))
    }

    @Test
    fun `P2 buildPlan loads the ticket, payments, location and weighmasters into the receipt`() = runBlocking {
        // Amounts 3,850.00 + 0.01 + 0.00 give the 3,850.01 total; the tin item has no pricing
        // unit.
        val ticket = ticket(1042, TicketStatus.PAID, item("#1 Copper", 1000, "3850.00"),
            item("Rounding", 0, "0.01", type = ItemType.ROUNDING_ADJUSTMENT), item("Tin", 10, "0.00").copy(pricingUnit = null))
        val jobs = object : JobRepository {
            override suspend fun find(ticketId: Uuid) = ticket.also { assertEquals(it.id, ticketId) }
            // Throws if called; building a receipt must not reach it.
            override suspend fun findSettledBetween(siteId: Uuid, from: Instant, to: Instant) = error("unused")
        }
        val payments = object : ItemRepository {
            override suspend fun findByTicket(ticketId: Uuid) = listOf(Payment("Cash", Money(BigDecimal("3850.01"))))
        }
        val users = object : UserRepository {
            // Only the item seller resolves, so the weighmaster line comes from that user.
            override suspend fun find(userId: Uuid) = User("Dana", "WM-7").takeIf { userId == seller.value }
        }
        val locations = object : LocationRepository {
            override suspend fun find(locationId: Uuid) = Location("North Yard").takeIf { locationId == ticket.locationId }
        }
        val receipt = PrintService(jobs, payments, users, locations).buildPlan(ticket.id, false, true, ByteArray(0))
        val receiptTexts = texts(receipt.elementsFor(PrinterType.ThermalReceipt))
        // The fixture sets gross to net + 100 and unit price 0.50, hence G: 1,100 lb and $0.50/lb;
        // the unit-less tin item prints $0.50/??.
        for (text in listOf("North Yard", "ticket:${ticket.id}", "Ticket #1042", "PAID: CASH $3,850.01", "Weighmaster: WM-7",
            "#1 Copper", " G: 1,100 lb", " N: 1,000 lb", " $0.50/lb", "$3,850.00", "Rounding adj: $0.01", "Total: $3,850.01", " $0.50/??")) {
            assertContains(receiptTexts, text)
        }
        val onReceipt = receipt.elementsFor(PrinterType.ThermalReceipt)
        // The document output matches the receipt output minus its last element.
        assertEquals(onReceipt.dropLast(1), receipt.elementsFor(PrinterType.Document))
    }

    // Renders the label's Data Matrix and reads it back the way the scanner side does.
    private fun readBack(elements: List<PrintElement>): Any = runBlocking {
        val file = File.createTempFile("label", ".png").apply { deleteOnExit() }
        // centred, so that the decoder, which searches from the middle of the image, finds it
        val code = elements.filterIsInstance<PrintElement.DataMatrixElement>().map { it.copy(alignment = PrintElement.Alignment.Center) }
        ImageIO.write(PrintElementRenderer.renderToBitmap(code)!!.toAwtImage(), "png", file)
        val decoded = assertIs<BarcodeDecodeResult.Success>(JvmBarcodeDecoder().decode(Path(file.path), BarcodeFormat.DATA_MATRIX))
        // The decoded text goes through the scanner's parsing flow; only a Valid result passes,
        // and its data is returned.
        assertIs<ParseResult.Valid>(ParsingFlow(flowOf(RawBarcode(decoded.data.encodeToByteArray(), 27))).single()).data
    }

    @Test
    fun `P3 item and lot labels carry a Data Matrix that the scanner reads back as their ids`() {
        val item = item("Brass", 250, "100.00")
        val itemLabel = ItemLabelDocument(item, account).elementsFor(PrinterType.ThermalLabel)
        assertEquals(listOf("Brass", "Acme Metals"), texts(itemLabel).take(2))
        // 350 is the gross weight: net 250 plus the fixture's tare of 100.
        assertContains(texts(itemLabel), "350")
        assertEquals(item.id, readBack(itemLabel))

        val packageId = PackageId(Uuid.random())
        val weight = Weight(BigDecimal(2000))
        val lot = Lot("L-77", packageId, null, Instant.fromEpochSeconds(0), weight, weight, weight)
        val lotLabel = LabelDocument(lot, account).elementsFor(PrinterType.ThermalLabel)
        assertEquals(listOf("Unspecified commodity", "Acme Metals"), texts(lotLabel).take(2))
        assertContains(texts(lotLabel), "L-77")
        // The lot label's Data Matrix reads back as the package id, not the lot number L-77.
        assertEquals(packageId, readBack(lotLabel))
    }

    @Test
    fun `P4 the price list shows fixed, variable, missing and negative prices by category`() {
        val metals = Uuid.random()
        val lb = PricingUnit(UnitOfMeasure.POUND)
        // Copper has a fixed tier and a 500 lb tier priced by COMEX; Brass's BRASS variable has no
        // value; Tires is negative and its category has no name.
        val items = listOf(
            PriceListItem(metals, "Copper", lb, listOf(PriceTier(fixedPrice = Price(BigDecimal("3.85"))),
                PriceTier(Weight(BigDecimal(500)), variable = "COMEX"))),
            PriceListItem(metals, "Brass", lb, listOf(PriceTier(variable = "BRASS"))),
            PriceListItem(Uuid.random(), "Tires", PricingUnit(UnitOfMeasure.COUNT), listOf(PriceTier(fixedPrice = Price(BigDecimal("-2.5"))))),
        )
        val variables = mapOf("COMEX" to PriceVariableValue(Price(BigDecimal("4.125"))))
        val categories = mapOf(com.sydelio.core.model.CategoryId(metals) to "Metals")
        val list = texts(PriceListDocument(account, items, variables, categories, DocumentType.RECEIPT).elementsFor(PrinterType.Document))
        val metalsAt = list.indexOf("Metals")
        // The named Metals section must come before Other.
        assertTrue(metalsAt in 0 until list.indexOf("Other"))
        // Brass precedes Copper though given after it; the missing variable shows as N/A and COMEX
        // resolves to $4.125.
        assertEquals(listOf("Brass", "N/A/lb", "Copper", "$3.85/lb", "Copper 500+", "$4.125/lb"), list.subList(metalsAt + 3, metalsAt + 9))
        // A negative price is printed in parentheses: -2.5 each becomes ($2.50)/ea.
        assertContains(list, "($2.50)/ea")
    }

    @Test
    fun `P5 the sales report keeps settled tickets and lays them out by commodity or by ticket`() = runBlocking {
        val tickets = listOf(
            ticket(1, TicketStatus.PAID, item("Copper", 100, "300.00"), item("Steel", 2000, "150.00")),
            ticket(2, TicketStatus.CLOSED, item("Copper", 50, "150.00"), item("Batteries", 3, "9.00", UnitOfMeasure.COUNT)),
            ticket(3, TicketStatus.OPEN, item("Copper", 999, "999.00")),
        )
        val siteId = Uuid.random()
        val service = SalesReportService(
            object : JobRepository {
                override suspend fun find(ticketId: Uuid) = error("unused")
                // Returns the OPEN ticket too, so leaving ticket 3 out is the report's own
                // filtering.
                override suspend fun findSettledBetween(siteId: Uuid, from: Instant, to: Instant) = tickets
            },
            object : SiteRepository {
                override suspend fun findContract(siteId: Uuid) = Contract("C-9", "Scrap supply").takeIf { siteId == it.let { siteId } }
            },
            object : AccountRepository {
                // Only siteId finds an account; every other id gives a failure.
                override suspend fun find(accountId: Uuid) = if (accountId == siteId) Result.success(account) else Result.failure(NoSuchElementException())
            },
        )
        val from = LocalDate(2026, 3, 1)
        // A random first id, with everything else valid, must give no report.
        assertNull(service.buildReport(Uuid.random(), siteId, from, from, CommercialReportStyle.ByCommodity))

        val byCommodity = texts(service.buildReport(siteId, siteId, from, LocalDate(2026, 3, 31), CommercialReportStyle.ByCommodity)!!.elementsFor(PrinterType.Document))
        assertEquals(listOf("Sales Summary by Commodity", "Acme Metals", "Contract: C-9 Scrap supply", "Period: 2026-03-01 to 2026-03-31"), byCommodity.take(4))
        // Commodities in name order: Copper is 100 + 50 lb and $300 + $150; ticket 3's 999 lb is
        // excluded.
        assertEquals(listOf("Batteries", "3 ea", "$9.00", "Copper", "150 lb", "$450.00", "Steel", "2,000 lb", "$150.00"), byCommodity.subList(7, 16))
        // Net weight sums pound items only, 150 + 2,000 = 2,150 lb; the 3 ea go to the count; 300
        // + 150 + 150 + 9 = $609.
        assertEquals(listOf("Total net weight", "2,150 lb", "Total count", "3 ea", "Total amount", "$609.00"), byCommodity.takeLast(6))

        val byTicket = texts(service.buildReport(siteId, siteId, from, from, CommercialReportStyle.ByTicket)!!.elementsFor(PrinterType.Document))
        assertEquals("Sales Detail by Ticket", byTicket.first())
        assertTrue(byTicket.any { it.startsWith("Ticket #1") } && byTicket.any { it.startsWith("Ticket #2") })
        assertFalse(byTicket.any { it.startsWith("Ticket #3") })
        // Both styles end with the same six total lines.
        assertEquals(byCommodity.takeLast(6), byTicket.takeLast(6))
    }

    @Test
    fun `P12 a printer choice survives serialize and parse, and each driver maps to its printer type`() {
        for (driver in PrinterDriver.entries) {
            val printer = Printer(name = "127.0.0.1:9100", identifier = "127.0.0.1:9100", driver = driver)
            assertEquals(printer, Printer.parse(printer.serialize()))
        }
        assertNull(Printer.parse("epson:x"))
        assertNull(Printer.parse("no-colon"))
        // The drivers, in declaration order, map to receipt, label and document printers.
        assertEquals(listOf(PrinterType.ThermalReceipt, PrinterType.ThermalLabel, PrinterType.Document),
            PrinterDriver.entries.map { toPrinterType(it) })
    }
}
