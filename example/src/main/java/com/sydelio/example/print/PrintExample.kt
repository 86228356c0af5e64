/*
 * Builds a sample receipt from in-memory repositories and writes it to a PDF. When printer
 * addresses are given, it also sends the receipt to a Star receipt printer and an item label to a
 * Zebra label printer over TCP. The anonymous repositories return the same ticket, payments and
 * location whatever id they are asked for; `users` knows only `USER`. `PrintService.buildPlan`
 * reads through them and returns a document whose `elementsFor` yields the content for each
 * printer type.
 */
package com.sydelio.example.print

import com.sydelio.core.common.value.Money
import com.sydelio.core.common.value.Price
import com.sydelio.core.common.value.Weight
import com.sydelio.core.model.Account
import com.sydelio.core.model.Address
import com.sydelio.core.model.Item
import com.sydelio.core.model.ItemId
import com.sydelio.core.model.ItemType
import com.sydelio.core.model.Location
import com.sydelio.core.model.Payment
import com.sydelio.core.model.Person
import com.sydelio.core.model.Ticket
import com.sydelio.core.model.User
import com.sydelio.core.model.UserId
import com.sydelio.core.model.Vehicle
import com.sydelio.core.model.weight.PricingUnit
import com.sydelio.core.model.weight.UnitOfMeasure
import com.sydelio.domain.ItemRepository
import com.sydelio.domain.JobRepository
import com.sydelio.domain.LocationRepository
import com.sydelio.domain.UserRepository
import com.sydelio.hardware.print.DesktopPrintService
import com.sydelio.hardware.print.ItemLabelDocument
import com.sydelio.hardware.print.PdfExporter
import com.sydelio.hardware.print.PrintService
import com.sydelio.hardware.print.PrintSupport
import com.sydelio.hardware.print.PrinterDiscovery
import com.sydelio.hardware.print.PrinterType
import com.sydelio.hardware.print.TcpPrinterTransport
import com.sydelio.hardware.print.model.PrintJob
import com.sydelio.hardware.print.model.Printer
import com.sydelio.hardware.print.model.PrinterDriver
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import javax.imageio.ImageIO
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path

// The program's data layer is not part of these libraries: a small in-memory one stands in for it here.
private val weighmaster = User("Dana Weigh", "WM-0042")
/**
 * The address arguments run address1, address2 (none here), city, state, postal code.
 */
private val location = Location("Example Recycling", Address("100 Foundry Rd", null, "Springfield", "IL", "62701"), "(217) 555-0100")

/**
 * The net weight comes from Item's default gross minus tare, which also names the line: 1250 - 250
 * gives "I-1000". The amount is passed in and not computed from the price.
 */
private fun item(commodity: String, gross: Int, tare: Int, price: String, amount: String) = Item(
    id = ItemId(Uuid.random()), displayId = "I-${gross - tare}", sellerId = UserId(Uuid.parse(USER)),
    createdAt = Clock.System.now(), commodity = commodity,
    grossWeight = Weight(BigDecimal(gross)), tareWeight = Weight(BigDecimal(tare)),
    unitPrice = Price(BigDecimal(price)), amount = Money(BigDecimal(amount)),
    pricingUnit = PricingUnit(UnitOfMeasure.POUND),
)

/**
 * The seller of every item; `users.find` returns the weighmaster only for this id.
 */
private const val USER = "0c7d5c55-2f0e-4f43-9a5e-2b8f8c0e6d11"
/**
 * The amounts match weight times price: 1000 × 3.85 = 3850.00 and 450 × 0.62 = 279.00. With the
 * 0.01 adjustment the ticket totals 4129.01.
 */
private val ticketItems = listOf(
    item("#1 Copper", 1250, 250, "3.85", "3850.00"),
    item("Aluminum Cans", 480, 30, "0.62", "279.00"),
    Item(ItemId(Uuid.random()), "R", ItemType.ROUNDING_ADJUSTMENT, UserId(Uuid.parse(USER)), Clock.System.now(), amount = Money(BigDecimal("0.01"))),
)

private val ticket = Ticket(
    id = Uuid.random(), number = 10482, time = Clock.System.now(), locationId = Uuid.random(),
    customer = Person("Pat Seller", "D1234567", Address("12 Elm St", null, "Springfield", "IL", "62704")),
    vehicle = Vehicle("IL ABC 123"), items = ticketItems,
)
/**
 * Returns this one ticket for any id and any period.
 */
private val jobs = object : JobRepository {
    override suspend fun find(ticketId: Uuid) = ticket
    override suspend fun findSettledBetween(siteId: Uuid, from: Instant, to: Instant) = listOf(ticket)
}
private val payments = object : ItemRepository {
    // One cash payment equal to the ticket total of 4129.01.
    override suspend fun findByTicket(ticketId: Uuid) = listOf(Payment("Cash", Money(BigDecimal("4129.01"))))
}
private val users = object : UserRepository {
    // `takeIf` gives null for any id other than `USER`.
    override suspend fun find(userId: Uuid): User? = weighmaster.takeIf { userId == Uuid.parse(USER) }
}
private val locations = object : LocationRepository {
    override suspend fun find(locationId: Uuid) = location
}

// A small logo: a dark disc.
private fun logo(): ByteArray {
    // The disc is drawn dark gray over the filled square, and the PNG bytes become the receipt
    // logo.
    val image = BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { fillRect(0, 0, 120, 120); color = Color.DARK_GRAY; fillOval(10, 10, 100, 100) }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** Args: the PDF to write, then optionally a Star printer's host:port and a Zebra printer's host:port. */
fun main(args: Array<String>): Unit = runBlocking {
    val receipt = PrintService(jobs, payments, users, locations).buildPlan(ticket.id, duplicate = false, showTicketBarcode = true, logo = logo())
    // The same plan is rendered for the document printer type, and the PDF goes to the first
    // argument's path.
    PdfExporter().write(receipt.name, receipt.elementsFor(PrinterType.Document), Path(args[0]))
    println("PDF written to ${args[0]}")

    // A single service sends to both printers.
    val service = DesktopPrintService(PrinterDiscovery(), TcpPrinterTransport())
    // `getOrNull` makes each printer optional; the identifier is the host:port text as given.
    args.getOrNull(1)?.let { star ->
        val printer = Printer(name = "Star", identifier = star, driver = PrinterDriver.StarMicronics)
        println("Star receipt: ${service.print(PrintJob.Receipt(printer, receipt.elementsFor(PrinterType.ThermalReceipt), openCashDrawer = false), PrintSupport())}")
    }
    args.getOrNull(2)?.let { zebra ->
        val printer = Printer(name = "Zebra", identifier = zebra, driver = PrinterDriver.Zebra)
        // The label is built from the first item, the copper line, with an account named after the
        // customer.
        val label = ItemLabelDocument(ticketItems.first(), Account("Pat Seller"))
        println("Zebra label: ${service.print(PrintJob.Label(printer, label.elementsFor(PrinterType.ThermalLabel)), PrintSupport())}")
    }
}
