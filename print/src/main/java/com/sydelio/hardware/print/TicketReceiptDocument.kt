/*
 * Builds the printable receipt for one ticket. The header holds an optional logo, location name,
 * address, phone and barcode. Then come the ticket number, date, payments, customer, driver and
 * plate, commodity lines grouped by seller, rounding adjustments, the total and a seller
 * certification. elementsFor writes everything through the printContent builder in a fixed
 * sequence, so the order of calls is the order on paper. Seller groups look up their weighmaster
 * in the supplied map, and a duplicate copy is marked for direct printing.
 */
package com.sydelio.hardware.print

import co.touchlab.kermit.Logger
import com.sydelio.core.common.util.formatDate
import com.sydelio.core.common.value.format
import com.sydelio.core.model.DocumentType
import com.sydelio.core.model.ItemType
import com.sydelio.core.model.Location
import com.sydelio.core.model.Payment
import com.sydelio.core.model.Ticket
import com.sydelio.core.model.TicketUtils
import com.sydelio.core.model.UserId
import com.sydelio.hardware.print.address.AddressPrinter
import com.sydelio.hardware.print.model.ContentBuilder
import com.sydelio.hardware.print.model.PrintElement
import com.sydelio.hardware.print.model.PrintElement.Alignment
import com.sydelio.hardware.print.model.PrintElement.TextStyle
import com.sydelio.hardware.print.model.printContent

class TicketReceiptDocument(
    private val ticket: Ticket,
    private val payments: List<Payment>,
    private val header: Location,
    private val duplicate: Boolean,
    private val weighmasters: Map<UserId, Weighmaster>,
    private val showTicketBarcode: Boolean,
    private val logo: ByteArray?,
) : PrintDocument {

    /**
     * Falls back to "--" when TicketUtils yields no number; the same value feeds both the document
     * name and the bold heading.
     */
    private val ticketNumber = TicketUtils.ticketNumber(ticket) ?: "--"
    private val logger = Logger.withTag("TicketPrinterDocument")

    override val name = "Example Recycling - Ticket #$ticketNumber"
    override val documentType = DocumentType.RECEIPT
    /**
     * Only duplicate copies report direct printing; a first copy returns false.
     */
    override val isDirectPrint: Boolean get() = duplicate

    override fun elementsFor(printerType: PrinterType): List<PrintElement> = printContent {
        // --- HEADER ---
        if (logo != null) {
            addImage(
                imageData = logo,
                maxWidthPx = 101, // half an inch at 203 dpi
            )
            // The spacer sits inside the logo branch so a receipt without a logo starts directly
            // with the title.
            addSpacer()
        }
        writeText(header.name, TextStyle.Title, Alignment.Center)

        addSpacer()
        AddressPrinter.printAddress(this, header.address, Alignment.Center)

        header.phone?.let { writeText(it, alignment = Alignment.Center) }

        if (showTicketBarcode) {
            addSpacer()
            // The encoded payload is the ticket id prefixed with "ticket:".
            addBarcode("ticket:${ticket.id}", maxWidthPx = 100)
        }

        // --- TICKET META ---
        addSpacer()
        writeText("Ticket #$ticketNumber", TextStyle.Bold)
        writeText("Date: ${ticket.time.formatDate()}")

        if (payments.isNotEmpty()) {
            // Each payment becomes its upper-cased method plus its amount in the ticket currency,
            // joined by commas, e.g. two payments give "PAID: CASH <amount>, CHECK <amount>";
            // nothing prints when the list is empty.
            writeText("PAID: ${payments.joinToString(", ") { "${it.method.toString().uppercase()} ${it.amount.format(ticket.currency)}" }}")
        }

        // --- CUSTOMER / DRIVER ---
        ticket.customer?.let { c ->
            addSpacer()
            writeText("Customer", TextStyle.Bold)
            c.name?.let { writeText(it) }
            c.id?.let { writeText("ID: $it") }
            // No alignment is passed, so party addresses use the builder's default rather than the
            // centred header style.
            AddressPrinter.printAddress(this, c.address)
        }

        ticket.driver?.let { d ->
            addSpacer()
            writeText("Driver", TextStyle.Bold)
            d.name?.let { writeText(it) }
            d.id?.let { writeText("ID: $it") }
            AddressPrinter.printAddress(this, d.address)
        }

        ticket.vehicle?.plate?.let { writeText("Plate: $it") }

        addDivider()

        // --- COMMODITY ITEMS ---
        val commodityItems = ticket.items.filter{ it.type == ItemType.COMMODITY }

        // groupBy keeps sellers in order of first appearance and items in ticket order, so each
        // seller's items print together after one spacer and, if the map has an entry, one
        // weighmaster line.
        val groupedBySeller = commodityItems.groupBy { it.sellerId }
        for ((sellerId, items) in groupedBySeller) {
            addSpacer()
            weighmasters[sellerId]?.let {
                printWeighmaster(this, it)
            }
            for (item in items) {
                val material = item.description ?: "Unspecified"
                // Material name (bold)
                writeText(
                    material,
                    TextStyle.Bold
                )

                // Weight breakdown (compact)
                val pricingUnit = item.pricingUnit
                // A missing pricing unit is logged and shown as "??" instead of stopping the
                // print; this label also backs up the price suffix when the pricing unit lacks its
                // own abbreviation.
                val unitLabel = pricingUnit?.unitOfMeasure?.abbreviation ?: run {
                    logger.e { "item with no pricingUnit: $item" }
                    "??"
                }
                addTable {
                    addRow(
                        " G: ${item.grossWeight.format()} $unitLabel",
                        " T: ${item.tareWeight.format()} $unitLabel",
                        " N: ${item.netWeight.format()} $unitLabel"
                    )
                }

                // Optional deductions
                if (item.contamination != null) {
                    // The contamination value is printed as stored, with only a percent sign
                    // appended.
                    writeText(" Contamination: ${item.contamination}%")
                }
                if (item.deduction != null) {
                    writeText(
                        " Deduction: ${item.deduction.format()} $unitLabel",
                    )
                }
                if (item.charge != null) {
                    writeText(
                        " Charge: ${item.charge.format(ticket.currency)}",
                    )
                }

                // Price line (unit price per unit, amount)
                addKeyValue(
                    " ${item.unitPrice.format(ticket.currency)}/${pricingUnit?.abbreviation ?: unitLabel}",
                    item.amount.format(ticket.currency),
                    valueStyle = TextStyle.Bold,
                )
            }
        }

        // --- TOTALS ---
        addDivider(PrintElement.DividerStyle.Double)
        addSpacer()

        // --- ROUNDING ITEMS ---
        val roundingItems = ticket.items.filter{ it.type == ItemType.ROUNDING_ADJUSTMENT }
        // Rounding items are kept out of the seller sections and listed right-aligned just above
        // the total.
        for (item in roundingItems) {
            writeText(
                "Rounding adj: ${item.amount.format(ticket.currency)}",
                alignment = Alignment.Right,
            )
        }

        // The total comes from TicketUtils rather than being summed from the lines printed above.
        writeText(
            "Total: ${TicketUtils.total(ticket).format(ticket.currency)}",
            TextStyle.LargeBold,
            Alignment.Right,
        )
        addSpacer(2)
        writeText("Seller certifies that they are the owner or authorized seller of this material", TextStyle.Small)

        // Only thermal receipts get two more trailing spacers after the certification.
        if (printerType == PrinterType.ThermalReceipt) {
            addSpacer(2)
        }
    }

    private fun printWeighmaster(
        builder: ContentBuilder,
        weighmaster: Weighmaster
    ) {
        // The licence is preferred; the name is printed only when the licence is null.
        builder.writeText("Weighmaster: ${weighmaster.license ?: weighmaster.name}")
    }

}
