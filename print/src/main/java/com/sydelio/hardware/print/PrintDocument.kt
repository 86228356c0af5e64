package com.sydelio.hardware.print

import com.sydelio.core.model.DocumentType
import com.sydelio.hardware.print.model.PrintElement

/**
 * A single printable document that emits its element list
 * for the [PrinterType] it is printed on.
 */
interface PrintDocument {
    /** Human-friendly title of the document. */
    val name: String

    /** Document category of this document. */
    val documentType: DocumentType

    /** Whether this document is a direct print; `false` unless overridden. */
    val isDirectPrint: Boolean
        get() = false

    /**
     * Lay out the document as an element list for the given
     * [printerType].
     */
    fun elementsFor(printerType: PrinterType): List<PrintElement>
}
