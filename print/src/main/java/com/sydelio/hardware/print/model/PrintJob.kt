package com.sydelio.hardware.print.model

/**
 * Sealed, so a when over Receipt, Document and Label needs no else branch. Every kind carries the
 * target printer and the elements it prints.
 */
sealed interface PrintJob {
    val printer: Printer
    val elements: List<PrintElement>

    /** Receipt content, optionally opening the cash drawer. */
    data class Receipt(
        override val printer: Printer,
        override val elements: List<PrintElement>,
        val openCashDrawer: Boolean,
    ) : PrintJob

    /**
     * Content printed as a document on pages described by [pageConfig].
     *
     * [title] is the job name.
     */
    data class Document(
        override val printer: Printer,
        override val elements: List<PrintElement>,
        val title: String,
        val pageConfig: PageConfig = PageConfig(),
    ) : PrintJob

    /**
     * Content printed on labels described by [labelConfig].
     *
     * [copies] prints each label that many times.
     */
    data class Label(
        override val printer: Printer,
        override val elements: List<PrintElement>,
        val labelConfig: LabelConfig = LabelConfig(),
        val copies: Int = 1,
    ) : PrintJob
}
