/*
 * Builds a printable label for one item, turning an Item and its Account into print elements
 * through one fixed sequence of builder calls. The elements are rebuilt from the current item on
 * every elementsFor call, and the order of the calls in fillLabel is the top-to-bottom order on
 * the label.
 */
package com.sydelio.hardware.print

import com.sydelio.core.common.util.formatDate
import com.sydelio.core.common.value.formatWeight
import com.sydelio.core.model.Account
import com.sydelio.core.model.DocumentType
import com.sydelio.core.model.Item
import com.sydelio.hardware.print.model.ContentBuilder
import com.sydelio.hardware.print.model.PrintElement
import com.sydelio.hardware.print.model.PrintElement.TextStyle
import com.sydelio.hardware.print.model.printContent

/**
 * Item label with the commodity, account, date and weights, plus a barcode with the value `item:<id>`.
 */
class ItemLabelDocument(
    private val item: Item,
    private val account: Account,
) : PrintDocument {

    override val name: String = "Scrap Golem - Item label ${item.displayId}"
    override val documentType: DocumentType = DocumentType.LABEL
    /**
     * The printer type is ignored, so every printer receives the same layout.
     */
    override fun elementsFor(printerType: PrinterType): List<PrintElement> = printContent { fillLabel(this) }

    private fun fillLabel(builder: ContentBuilder) {
        // A null commodity prints a fallback heading, so the label never starts with an empty
        // line.
        builder.writeText(item.commodity ?: "Unspecified commodity", TextStyle.LargeBold)
        builder.writeText(account.name, TextStyle.Bold)
        builder.writeText(item.createdAt.formatDate())
        builder.addSpacer()
        // The visible ID uses displayId, while the barcode below encodes id, so the two printed
        // values can differ.
        builder.addKeyValue("ID:", item.displayId, TextStyle.LargeBold, TextStyle.LargeBold)
        builder.addKeyValue("GROSS:", formatWeight(item.grossWeight), TextStyle.LargeBold, TextStyle.LargeBold)
        builder.addKeyValue("TARE:", formatWeight(item.tareWeight), TextStyle.LargeBold, TextStyle.LargeBold)
        builder.addKeyValue("NET:", formatWeight(item.netWeight), TextStyle.LargeBold, TextStyle.LargeBold)
        builder.addSpacer()
        builder.addBarcode("item:${item.id}")
    }
}
