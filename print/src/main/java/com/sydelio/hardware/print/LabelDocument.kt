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
    private val item: Lot,
    private val account: Account,
) : PrintDocument {
    override val name: String = "Metal Desk - Label ${item.id}"
    override val documentType: DocumentType = DocumentType.LABEL

    override fun elementsFor(type: PrinterType): List<PrintElement> = printContent {
        val commodity = item.commodity ?: "Unspecified commodity"
        writeText(commodity, TextStyle.LargeBold)
        addSpacer()
        writeText(account.name, TextStyle.Bold)
        writeText(item.date.formatDateTime())
        addSpacer(2)

        val key = PrintElement.TextStyle.LargeBold

        addKeyValue("ID:", item.id, key, key)

        addKeyValue("GROSS:", item.grossWeight.format(), key, key)
        addKeyValue("TARE:", item.tareWeight.format(), key, key)
        addKeyValue("NET:", item.netWeight.format(), key, key)

        addSpacer(3)

        addBarcode("package:${item.packageId}", alignment = PrintElement.Alignment.Left)
    }

}
