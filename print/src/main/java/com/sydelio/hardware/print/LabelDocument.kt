/*
 * Builds the print content for one lot label by feeding the lot's and account's fields, in
 * top-to-bottom print order, into the printContent builder. The header lines come first, then
 * spacing, then the ID and the gross, tare and net weights as key/value rows, then a barcode. The
 * same element list is returned whatever printer type is passed in.
 */
package com.sydelio.hardware.print

import com.sydelio.core.common.util.formatDateTime
import com.sydelio.core.common.value.format
import com.sydelio.core.model.Account
import com.sydelio.core.model.DocumentType
import com.sydelio.core.model.Lot
import com.sydelio.hardware.print.model.PrintElement
import com.sydelio.hardware.print.model.PrintElement.TextStyle
import com.sydelio.hardware.print.model.printContent

/**
 * Lot label document.
 *
 * Prints the commodity, the account name, the date, the lot id with gross, tare and net weights,
 * and a barcode of the "package:"-prefixed package id.
 */
class LabelDocument(
    private val lot: Lot,
    private val account: Account,
) : PrintDocument {
    /**
     * The lot id is part of the job name, so jobs for different lots have different names.
     */
    override val name: String = "Metal Desk - Label ${lot.id}"
    override val documentType: DocumentType = DocumentType.LABEL

    override fun elementsFor(printerType: PrinterType): List<PrintElement> = printContent {
        // A lot with a null commodity still gets a heading line, filled with the fixed placeholder
        // text.
        val commodity = lot.commodity ?: "Unspecified commodity"
        writeText(commodity, TextStyle.LargeBold)
        addSpacer()
        writeText(account.name, TextStyle.Bold)
        writeText(lot.date.formatDateTime())
        addSpacer(2)

        // Keys and values share one style, so each ID and weight row prints with the same size and
        // weight on both sides.
        val style = TextStyle.LargeBold

        addKeyValue("ID:", lot.id, style, style)

        addKeyValue("GROSS:", lot.grossWeight.format(), style, style)
        addKeyValue("TARE:", lot.tareWeight.format(), style, style)
        addKeyValue("NET:", lot.netWeight.format(), style, style)

        addSpacer(3)

        // The prefix is part of the encoded barcode data, so a scanner reads "package:" followed
        // by the package id.
        addBarcode("package:${lot.packageId}", alignment = PrintElement.Alignment.Left)
    }

}
