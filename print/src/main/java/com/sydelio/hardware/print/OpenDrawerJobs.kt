package com.sydelio.hardware.print

import com.sydelio.core.model.DocumentType
import com.sydelio.hardware.print.model.PrintElement

/** Direct-print document that opens the cash drawer; its element list is empty. */
val openDrawer: PrintDocument = object : PrintDocument {
    override val name: String = "Metal Desk - Open drawer"
    override val documentType: DocumentType = DocumentType.RECEIPT
    // Marked as a direct print of receipt type. The empty element list renders to no content.
    override val isDirectPrint: Boolean = true

    override fun elementsFor(printerType: PrinterType): List<PrintElement> = emptyList()
}
