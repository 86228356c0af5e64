/*
 * Builds a printable price list for an account. The list has a centered header with the account's
 * name, address and phone, then a print timestamp. After that comes one bold heading and a
 * two-column table per category, and a footnote explaining parenthesized prices. elementsFor hands
 * buildPage to printContent as the builder body, and buildPage calls buildPriceRows once per
 * category group to fill that group's table. Prices are resolved from the variables map at print
 * time, and the timestamp comes from the system clock, so repeated prints can differ.
 */
package com.sydelio.hardware.print

import com.sydelio.core.common.util.formatDateTime
import com.sydelio.core.common.value.Price
import com.sydelio.core.common.value.PriceVariableValue
import com.sydelio.core.common.value.WeightFormatter
import com.sydelio.core.model.Account
import com.sydelio.core.model.CategoryId
import com.sydelio.core.model.DocumentType
import com.sydelio.core.model.price.PriceListItem
import com.sydelio.domain.pricing.PriceCalculator
import com.sydelio.hardware.print.address.AddressPrinter
import com.sydelio.hardware.print.model.ContentBuilder
import com.sydelio.hardware.print.model.PrintElement
import com.sydelio.hardware.print.model.TableBuilder
import com.sydelio.hardware.print.model.printContent
import kotlin.time.Clock

class PriceListDocument(
    private val account: Account,
    private val priceListItems: List<PriceListItem>,
    private val variables: Map<String, PriceVariableValue>,
    private val categoryNames: Map<CategoryId, String>,
    override val documentType: DocumentType,
) : PrintDocument {
    override val name = "Iron Ledger - Price list"

    override fun elementsFor(printerType: PrinterType): List<PrintElement> = printContent { buildPage(printerType) }

    private fun ContentBuilder.buildPage(printerType: PrinterType) {
        writeText(account.name, style = PrintElement.TextStyle.Title, alignment = PrintElement.Alignment.Center)
        AddressPrinter.printAddress(this, account.address)
        account.phoneNumber?.let { writeText(it, alignment = PrintElement.Alignment.Center) }
        addSpacer()
        writeText("Prices", style = PrintElement.TextStyle.Bold)
        addSpacer()
        writeText("Printed: ${Clock.System.now().formatDateTime()}")
        addSpacer()

        // Items are grouped by category id, and the groups are sorted by display name. Ids absent
        // from categoryNames both sort and print as "Other", so several unnamed categories each
        // get their own "Other" section.
        priceListItems
            .groupBy { CategoryId(it.categoryId) }
            .entries
            .sortedBy { categoryNames[it.key] ?: "Other" }
            .forEach { entry ->
                val categoryName = categoryNames[entry.key] ?: "Other"
                writeText(categoryName, style = PrintElement.TextStyle.Bold)
                // Weights 2 and 1 give the commodity column two thirds of the table width.
                addTable(listOf("Commodity", "Price"), columnWeights = listOf(2f, 1f)) {
                    buildPriceRows(entry.value, this)
                }
                addSpacer()
            }

        addSpacer()
        writeText("Prices in parentheses are the amounts charged")
        writeText("to dispose of associated commodity")

        // Only thermal receipt output gets two extra trailing spacers; other printer types end
        // right after the footnote.
        if (printerType == PrinterType.ThermalReceipt) addSpacer(2)
    }

    private fun buildPriceRows(
        items: List<PriceListItem>,
        table: TableBuilder,
    ) {
        // Items are sorted by name, and each tier becomes its own row, so an item with three tiers
        // prints three rows.
        for (item in items.sortedBy { it.name }) {
            for (tier in item.tiers) {
                // A tier with minWeight 500 labels the row "name 500+", while a tier without a
                // minimum keeps the bare item name.
                val weightLabel = tier.minWeight?.let { " ${it}+" } ?: ""
                val displayName = "${item.name}$weightLabel"
                // A null result from priceFor is printed as "N/A" instead of a formatted amount.
                val resolved = PriceCalculator.priceFor(tier, variables)
                val priceStr =
                    when {
                        resolved == null -> "N/A"
                        // Zero and positive prices print as formatted. A resolved price of -3 is
                        // negated, formatted as 3 and wrapped in parentheses, matching the
                        // footnote's disposal-charge convention.
                        resolved >= Price.zero() -> WeightFormatter.format(resolved, account.currency)
                        else -> "(${WeightFormatter.format(-resolved, account.currency)})"
                    }
                val unitLabel = item.unit.abbreviation
                // The price cell appends a slash and the unit abbreviation to the formatted price
                // or "N/A".
                table.addRow(displayName, "$priceStr/$unitLabel")
            }
        }
    }
}
