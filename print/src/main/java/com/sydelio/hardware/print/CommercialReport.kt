/*
 * Renders a sales report for one account and contract as printer-independent elements. A header
 * gives the account, address, contract and period. Commodity lines follow, merged across tickets
 * or grouped per ticket, then weight totals per unit and the amount total. The totals come from
 * lines built over all tickets' items together, so they are the same in both styles.
 */
package com.sydelio.hardware.print

import com.sydelio.core.common.util.formatDate
import com.sydelio.core.common.value.Money
import com.sydelio.core.common.value.format
import com.sydelio.core.model.Account
import com.sydelio.core.model.Contract
import com.sydelio.core.model.DocumentType
import com.sydelio.core.model.Ticket
import com.sydelio.core.model.TicketUtils
import com.sydelio.hardware.print.address.AddressPrinter
import com.sydelio.hardware.print.model.ContentBuilder
import com.sydelio.hardware.print.model.PrintElement
import com.sydelio.hardware.print.model.PrintElement.Alignment
import com.sydelio.hardware.print.model.PrintElement.TextStyle
import com.sydelio.hardware.print.model.printContent
import kotlinx.datetime.LocalDate

/**
 * Commercial sales report of [account] under [contract] for [fromDate]..[toDate]: the commodity lines of
 * all [tickets] together ([CommercialReportStyle.ByCommodity]) or ticket by ticket
 * ([CommercialReportStyle.ByTicket]), then the totals per unit and the total amount.
 */
class CommercialReport(
    private val account: Account,
    private val contract: Contract,
    private val tickets: List<Ticket>,
    private val fromDate: LocalDate,
    private val toDate: LocalDate,
    private val style: CommercialReportStyle,
) : PrintDocument {
    /**
     * The document name: "Sales report - " followed by the account name.
     */
    override val name = "Sales report - ${account.name}"
    override val documentType = DocumentType.REPORT

    /**
     * `printContent` runs the block on a `ContentBuilder` and returns the elements it collected,
     * in call order.
     */
    override fun elementsFor(printerType: PrinterType): List<PrintElement> = printContent {
        writeText(styleTitle(style), TextStyle.Title, Alignment.Center)
        addSpacer()
        writeText(account.name, TextStyle.Bold)
        // Writes the account's address lines into this same builder.
        AddressPrinter.printAddress(this, account.address)
        writeText("Contract: ${contract.number} ${contract.name}")
        // `LocalDate` prints in ISO form, e.g. "2026-03-01 to 2026-03-31".
        writeText("Period: $fromDate to $toDate")
        addDivider()

        // Built once over every ticket's items; `ByCommodity` prints these lines and both styles
        // take their totals from them.
        val lines = buildCommodityLines(tickets.flatMap { it.items })
        when (style) {
            CommercialReportStyle.ByCommodity -> addLines(lines)
            CommercialReportStyle.ByTicket -> for (ticket in tickets) {
                // Each ticket gets a bold heading with its number, or "--" when it has none, and
                // its local date, followed by its own lines.
                writeText("Ticket #${TicketUtils.ticketNumber(ticket) ?: "--"}  ${ticket.time.formatDate()}", TextStyle.Bold)
                addLines(buildCommodityLines(ticket.items))
            }
        }

        addDivider(PrintElement.DividerStyle.Double)
        // One total per pricing unit, so pounds and counts are never added together.
        for ((unit, weight) in sumWeightByUnit(lines)) {
            addKeyValue("Total ${unitNote(unit)}", weightText(weight, unit))
        }
        // Sums the line amounts starting from zero, so no tickets gives $0.00 in US dollars.
        val total = lines.fold(Money.ZERO) { sum, line -> sum + line.amount }
        addKeyValue("Total amount", total.format(account.currency), TextStyle.Bold, TextStyle.Bold)
    }

    /**
     * Three columns with widths in the ratio 3:2:2. A line with no name prints as "Unspecified",
     * and a spacer follows each table.
     */
    private fun ContentBuilder.addLines(lines: List<CommodityLine>) {
        addTable(listOf("Commodity", "Net", "Amount"), listOf(3f, 2f, 2f)) {
            for (line in lines) {
                addRow(line.name ?: "Unspecified", weightText(line.netWeight, line.unit), line.amount.format(account.currency))
            }
        }
        addSpacer()
    }
}
