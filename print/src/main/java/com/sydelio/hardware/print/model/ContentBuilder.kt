/*
 * Collects print elements in call order: writeText and each add method append exactly one element,
 * except addColumns when its block adds no blocks, and build returns a copy. addTable and
 * addColumns first run the caller's block on a fresh TableBuilder or BlockBuilder, then wrap what
 * it gathered. They log when the column weights don't fit the resulting column count, but still
 * store the weights exactly as given. The constructor is internal, so code outside this module
 * reaches a builder only through printContent's block.
 */
package com.sydelio.hardware.print.model

class ContentBuilder internal constructor() : TextWriter {

    /**
     * Order here is print order; nothing reorders or removes elements once added.
     */
    private val elements = mutableListOf<PrintElement>()

    override fun writeText(
        text: String,
        style: PrintElement.TextStyle,
        alignment: PrintElement.Alignment,
        mono: Boolean,
    ) {
        elements += PrintElement.TextElement(text, style, alignment, mono)
    }

    fun addKeyValue(
        label: String,
        value: String,
        labelStyle: PrintElement.TextStyle = PrintElement.TextStyle.Normal,
        valueStyle: PrintElement.TextStyle = PrintElement.TextStyle.Normal,
        mono: Boolean = false,
    ) {
        elements += PrintElement.TextRowElement(
            left = label,
            right = value,
            leftStyle = labelStyle,
            rightStyle = valueStyle,
            mono = mono,
        )
    }

    /** @param maxWidthPx optional cap on the image's width in pixels. */
    fun addImage(
        imageData: ByteArray,
        alignment: PrintElement.Alignment = PrintElement.Alignment.Center,
        maxWidthFraction: Float = 1f,
        maxWidthPx: Int? = null,
    ) {
        elements += PrintElement.ImageElement(imageData, alignment, maxWidthFraction, maxWidthPx)
    }

    fun addBarcode(
        data: String,
        widthFraction: Float = 0.3f,
        maxWidthPx: Int? = null,
        alignment: PrintElement.Alignment = PrintElement.Alignment.Center,
    ) {
        elements += PrintElement.DataMatrixElement(data, widthFraction, maxWidthPx, alignment)
    }

    /**
     * A table of text columns with optional [headers]; [block] fills the rows.
     * Invalid [columnWeights] are logged and fall back to equal columns.
     */
    fun addTable(
        headers: List<String>? = null,
        columnWeights: List<Float>? = null,
        headerStyle: PrintElement.TextStyle = PrintElement.TextStyle.Bold,
        bodyStyle: PrintElement.TextStyle = PrintElement.TextStyle.Normal,
        block: TableBuilder.() -> Unit,
    ) {
        val builder = TableBuilder()
        // The block must finish before the element is built, so the column count seen by the
        // weight check reflects every row added.
        block(builder)
        val rows = builder.rows
        val element = PrintElement.ColumnsElement(
            headers = headers,
            rows = rows,
            columnWeights = columnWeights,
            headerStyle = headerStyle,
            bodyStyle = bodyStyle,
        )

        // Only logs: for example, weights [1f, 2f] against three columns logs "got 2 weights for 3
        // columns", yet the element keeps [1f, 2f].
        logFallbackWeights(columnWeights, element.columnCount, "columns")

        elements += element
    }

    /**
     * A row of per-column element stacks, for the same column-layout duty as [addTable] but for
     * content that isn't just text. Nothing is added when [block] adds no blocks.
     */
    fun addColumns(
        columnWeights: List<Float>? = null,
        block: BlockBuilder.() -> Unit,
    ): Unit {
        val builder = BlockBuilder()

        block(builder)

        val blocks = builder.blocks

        // An empty block adds no element and skips the weight check.
        if (blocks.isNotEmpty()) {
            // Here the column count is the number of blocks, not anything inside them.
            logFallbackWeights(columnWeights, blocks.size, "blocks")
            elements += PrintElement.BlocksElement(
                blocks = blocks,
                columnWeights = columnWeights,
            )
        }
    }

    fun addDivider(style: PrintElement.DividerStyle = PrintElement.DividerStyle.Dashed) {
        elements += PrintElement.DividerElement(style)
    }

    fun addSpacer(lines: Int = 1) {
        elements += PrintElement.SpacerElement(lines)
    }

    /**
     * A snapshot copy, so later additions don't change a list already returned.
     */
    internal fun build(): List<PrintElement> = elements.toList()


    private fun logFallbackWeights(
        columnWeights: List<Float>?,
        columnCount: Int,
        elementKind: String,
    ) {
        val fallbackReason = validateWeights(
            weights = columnWeights,
            columnCount = columnCount,
        )

        // validateWeights returns null for null weights, so omitting weights never logs.
        if (fallbackReason != null) {
            logger.e { "Falling back to equal columns for $elementKind: $fallbackReason" }
        }
    }
}
