/*
 * Turns a list of print elements into one image with black ink on white, for receipt or document
 * output. Rendering takes two passes: a throwaway 1×1 graphics context measures every element so
 * the image can be sized, and then each element is drawn top to bottom with y advancing by its
 * returned height plus a 4 px gap. Each measuring branch mirrors the matching drawing branch, so
 * the two must change together. The `document` flag selects point sizes and margins and allows
 * blocks to sit side by side. The four font faces are loaded from the classpath on first use.
 */
package com.sydelio.hardware.print

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.datamatrix.DataMatrixWriter
import com.google.zxing.datamatrix.encoder.SymbolShapeHint
import com.sydelio.hardware.print.model.PrintElement
import com.sydelio.hardware.print.model.PrintElement.Alignment
import com.sydelio.hardware.print.model.PrintElement.BlocksElement
import com.sydelio.hardware.print.model.PrintElement.ColumnsElement
import com.sydelio.hardware.print.model.PrintElement.DataMatrixElement
import com.sydelio.hardware.print.model.PrintElement.DividerElement
import com.sydelio.hardware.print.model.PrintElement.DividerStyle
import com.sydelio.hardware.print.model.PrintElement.ImageElement
import com.sydelio.hardware.print.model.PrintElement.PageBreakElement
import com.sydelio.hardware.print.model.PrintElement.SpacerElement
import com.sydelio.hardware.print.model.PrintElement.TextElement
import com.sydelio.hardware.print.model.PrintElement.TextRowElement
import com.sydelio.hardware.print.model.PrintElement.TextStyle
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min

object PrintElementRenderer {

    /**
     * Lazy, so the TTF files are read only on first use. A missing resource makes that first
     * access throw.
     */
    private val regularFont by lazy { loadRegularFont() }
    private val boldFont by lazy { loadBoldFont() }
    private val monoFont by lazy { loadMonoFont() }
    private val monoBoldFont by lazy { loadMonoBoldFont() }

    /**
     * Converts points to pixels as pt × dpi / 72 and truncates the result; for example, 10 pt at
     * 203 dpi gives 2030 / 72 = 28.19, so 28 px.
     */
    private fun toPixels(style: TextStyle, dpi: Int, document: Boolean): Int {
        val points = if (document) style.documentPt else style.receiptPt
        return (points * dpi / 72f).toInt()
    }

    private fun loadFont(path: String): Font {
        // Throws IllegalStateException when the resource is absent; `use` closes the stream once
        // the font is created.
        val stream = PrintElementRenderer::class.java.classLoader.getResourceAsStream(path) ?: throw IllegalStateException("Font not found on classpath: $path")
        return stream.use { Font.createFont(Font.TRUETYPE_FONT, it) }
    }

    private fun loadRegularFont(): Font = loadFont("fonts/roboto_regular.ttf")

    private fun loadBoldFont(): Font = loadFont("fonts/roboto_bold.ttf")

    private fun loadMonoFont(): Font = loadFont("fonts/roboto_mono_regular.ttf")

    private fun loadMonoBoldFont(): Font = loadFont("fonts/roboto_mono_bold.ttf")

    /**
     * Picks one of four faces from the mono and bold flags and passes the pixel count as the font
     * size, since the image is drawn without scaling.
     */
    private fun styledFont(style: TextStyle, dpi: Int, mono: Boolean, document: Boolean): Font {
        val px = toPixels(style, dpi, document)
        val base = when {
            mono && style.isBold -> monoBoldFont
            mono -> monoFont
            style.isBold -> boldFont
            else -> regularFont
        }
        return base.deriveFont(px.toFloat())
    }

    /**
     * Vertical step used by spacers and by the gap between stacked blocks: normal text size plus 4
     * px.
     */
    private fun lineHeight(dpi: Int, document: Boolean): Int = textSize(dpi, document) + 4

    private fun textSize(dpi: Int, document: Boolean): Int = toPixels(TextStyle.Normal, dpi, document)

    /**
     * Receipts get 12 px on each side, documents none; the same value also serves as the top and
     * bottom margin.
     */
    fun sideMargin(document: Boolean): Int = if (document) 0 else 12

    /**
     * Returns one height per element, in input order, each including the 4 px inter-element gap
     * but not the page margins. It uses the same content width that renderToBitmap uses.
     */
    fun measureElements(
        elements: List<PrintElement>,
        widthPx: Int,
        dpi: Int,
        document: Boolean,
    ): List<Int> {
        val contentWidth = widthPx - sideMargin(document) * 2
        val g = BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)

        val heights = elements.map { element -> measureElement(element, contentWidth, g, dpi, document) + 4 }

        g.dispose()
        return heights
    }

    fun renderToBitmap(
        elements: List<PrintElement>,
        widthPx: Int = 576,
        dpi: Int = 203,
        document: Boolean = false,
    ): ImageBitmap? {
        // An empty list yields null rather than a margin-only image.
        if (elements.isEmpty()) return null

        val margin = sideMargin(document)
        val contentWidth = widthPx - margin * 2

        val tempG = BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics()
        tempG.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        // Heights must be known before the BufferedImage is created, because its size is fixed at
        // construction.
        val totalHeight = measureList(elements, contentWidth, tempG, dpi, document)
        tempG.dispose()

        val image = BufferedImage(widthPx, totalHeight, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color.WHITE
        // A new TYPE_INT_RGB image starts all black, so the background is filled white before ink
        // is set to black.
        g.fillRect(0, 0, widthPx, totalHeight)
        g.color = Color.BLACK

        // Starting at the margin matches the top margin counted in measureList; x also uses the
        // margin.
        var y = margin
        for (element in elements) {
            val height = drawElement(g, element, y, margin, contentWidth, dpi, document)
            // The 4 px gap here must equal the one added per element in measureList, or content
            // would overflow or leave slack at the bottom.
            y += height + 4
        }

        g.dispose()
        return image.toComposeImageBitmap()
    }

    private fun measureList(
        elements: List<PrintElement>,
        contentWidth: Int,
        g: Graphics2D,
        dpi: Int,
        document: Boolean,
    ): Int {
        // Top plus bottom margin, to which each element's height and 4 px gap are added.
        var totalHeight = sideMargin(document) * 2
        for (element in elements) {
            totalHeight += measureElement(element, contentWidth, g, dpi, document)
            totalHeight += 4
        }
        // BufferedImage rejects a height below 1.
        return totalHeight.coerceAtLeast(1)
    }

    private fun measureElement(
        element: PrintElement,
        contentWidth: Int,
        g: Graphics2D,
        dpi: Int,
        document: Boolean,
    ): Int = when (element) {
        is TextElement -> {
            val font = styledFont(element.style, dpi, element.mono, document)
            val fm = g.getFontMetrics(font)
            val lines = wrapText(element.content, font, contentWidth, g)
            // Each wrapped line takes font height plus 4 px; empty content still counts as one
            // line, because wrapText returns a single empty string.
            lines.size * (fm.height + 4)
        }
        is TextRowElement -> {
            val leftFont = styledFont(element.leftStyle, dpi, element.mono, document)
            val rightFont = styledFont(element.rightStyle, dpi, element.mono, document)
            val leftFm = g.getFontMetrics(leftFont)
            val rightFm = g.getFontMetrics(rightFont)
            // A text row is always one line, sized by the taller of its two fonts.
            max(leftFm.height, rightFm.height) + 4
        }
        is ImageElement -> {
            // The image is decoded here and again when drawn. Undecodable bytes (ImageIO returns
            // null) take no height.
            val sourceImage = ImageIO.read(ByteArrayInputStream(element.imageData))
            if (sourceImage != null) {
                var maxWidth = (contentWidth * element.maxWidthFraction).toInt()
                element.maxWidthPx?.let { maxWidth = min(maxWidth, it) }
                // Scale is capped at 1, so images shrink but never grow; for example, a width
                // limit of 276 with a 600×400 source gives scale 0.46 and height 184.
                val scale = min(1f, maxWidth.toFloat() / sourceImage.width)
                (sourceImage.height * scale).toInt()
            } else {
                0
            }
        }
        is ColumnsElement -> {
            val columnCount = element.columnCount
            // A table with no columns takes no height, matching the early return in drawTable.
            if (columnCount == 0) {
                0
            } else {
                // Tables always use the monospaced faces, whatever the element's own flags.
                val bodyFont = styledFont(element.bodyStyle, dpi, true, document)
                val headerFont = styledFont(element.headerStyle, dpi, true, document)
                val bodyFm = g.getFontMetrics(bodyFont)
                val headerFm = g.getFontMetrics(headerFont)
                // A header row adds height only when headers exist and are non-empty; each body
                // row adds body font height plus 4.
                val headerHeight = if (!element.headers.isNullOrEmpty()) headerFm.height + 4 else 0
                headerHeight + element.rows.size * (bodyFm.height + 4)
            }
        }
        is BlocksElement -> measureColumns(element, contentWidth, g, dpi, document)
        is DividerElement -> 8
        is SpacerElement -> element.lines * lineHeight(dpi, document)
        is DataMatrixElement -> measureDataMatrix(element, contentWidth)
        is PageBreakElement -> 0
    }

    /**
     * Height of one column of text elements stacked with no gap between them, matching how
     * drawColumns advances.
     */
    private fun measureRow(
        column: List<TextElement>,
        columnWidth: Int,
        g: Graphics2D,
        dpi: Int,
        document: Boolean,
    ): Int = column.sumOf { element -> measureElement(element, columnWidth, g, dpi, document) }

    private fun measureColumns(
        element: BlocksElement,
        contentWidth: Int,
        g: Graphics2D,
        dpi: Int,
        document: Boolean,
    ): Int {
        if (element.blocks.isEmpty()) return 0
        // Stacked layout sums all blocks and adds one line height between neighbours; side-by-side
        // layout takes the tallest column.
        if (!isMultiColumn(element, document)) {
            return element.blocks.sumOf { block ->
                measureRow(block, contentWidth, g, dpi, document)
            } + (element.blocks.size - 1) * lineHeight(dpi, document)
        }
        val widths = columnWidths(element, contentWidth, dpi, document)
        return element.blocks.indices.maxOf { index ->
            measureRow(element.blocks[index], widths[index], g, dpi, document)
        }
    }

    /**
     * Side-by-side layout happens only in document mode with at least two blocks; receipts always
     * stack.
     */
    private fun isMultiColumn(element: BlocksElement, document: Boolean): Boolean = document && element.blocks.size > 1

    /**
     * Reserves one normal text size as a gap between adjacent columns and splits the rest by
     * weight, truncating each share; for example, width 1000, weights [2, 1] and text size 28 give
     * 972 available, so 648 and 324.
     */
    private fun columnWidths(
        element: BlocksElement,
        contentWidth: Int,
        dpi: Int,
        document: Boolean,
    ): List<Int> {
        val columns = element.blocks.size
        val weights = element.getColumnWeights()
        val totalWeight = weights.sum()
        val contentGap = textSize(dpi, document) * (columns - 1)

        val availableWidth = contentWidth - contentGap

        return weights.map { ((availableWidth * it) / totalWeight).toInt() }
    }

    /**
     * Mirrors the DataMatrix drawing branch: the symbol is encoded again here only to learn its
     * grid size.
     */
    private fun measureDataMatrix(element: DataMatrixElement, contentWidth: Int): Int {
        val fractionPx = (contentWidth * element.sizeFraction).toInt()
        val sizePx = if (element.maxSizePx != null) min(fractionPx, element.maxSizePx) else fractionPx
        val encoder = DataMatrixWriter()
        val hints = mapOf(
            EncodeHintType.DATA_MATRIX_SHAPE to
                SymbolShapeHint.FORCE_SQUARE,
        )
        // Requesting 0×0 lets the writer choose its own matrix dimensions, which are then scaled
        // up by a whole number of pixels.
        val matrix = encoder.encode(
            element.data,
            BarcodeFormat.DATA_MATRIX,
            0,
            0,
            hints,
        )
        // Integer division leaves the symbol no larger than sizePx; for example, 200 px over 24
        // modules gives 8 px modules and 192 px. A grid wider than sizePx gives a module size of
        // 0.
        val moduleSize = sizePx / matrix.width
        return (matrix.height * moduleSize) + 4
    }

    /**
     * Draws one element with its top-left corner at (x, y) inside `width`. Returns the height it
     * used, excluding the 4 px gap that callers add.
     */
    private fun drawElement(
        g: Graphics2D,
        element: PrintElement,
        y: Int,
        x: Int,
        width: Int,
        dpi: Int,
        document: Boolean,
    ): Int = when (element) {
        is TextElement -> {
            val font = styledFont(element.style, dpi, element.mono, document)
            g.font = font
            val fm = g.fontMetrics
            val lines = wrapText(element.content, font, width, g)
            val lineHeight = fm.height + 4
            var currentY = y
            for (line in lines) {
                val lineWidth = fm.stringWidth(line)
                val drawX = when (element.alignment) {
                    Alignment.Left -> x
                    Alignment.Center -> x + (width - lineWidth) / 2
                    Alignment.Right -> x + width - lineWidth
                }
                // drawString places text by its baseline, so the ascent is added to the line's top
                // edge.
                g.drawString(line, drawX, currentY + fm.ascent)
                currentY += lineHeight
            }
            lines.size * lineHeight
        }
        is TextRowElement -> {
            val leftFont = styledFont(element.leftStyle, dpi, element.mono, document)
            val rightFont = styledFont(element.rightStyle, dpi, element.mono, document)
            val leftFm = g.getFontMetrics(leftFont)
            val rightFm = g.getFontMetrics(rightFont)
            val rowHeight = max(leftFm.height, rightFm.height) + 4
            val rightWidth = rightFm.stringWidth(element.right)
            // Leaves room for the right text plus one space; only the left side is shortened.
            val leftMaxWidth = width - rightWidth - leftFm.stringWidth(" ")
            val leftText = if (leftFm.stringWidth(element.left) > leftMaxWidth) {
                var truncated = element.left
                // Drops characters from the end until the text plus an ellipsis fits; if nothing
                // fits, only the ellipsis is drawn.
                while (truncated.isNotEmpty() && leftFm.stringWidth(truncated + "…") > leftMaxWidth) {
                    truncated = truncated.dropLast(1)
                }
                "$truncated…"
            } else {
                element.left
            }
            // Each side can use a different style, so the font is set before each drawString.
            g.font = leftFont
            g.drawString(leftText, x, y + leftFm.ascent)
            g.font = rightFont
            // The right text is right-aligned flush to the edge of the width.
            g.drawString(element.right, x + width - rightWidth, y + rightFm.ascent)
            rowHeight
        }
        is ImageElement -> {
            // Undecodable data draws nothing and returns 0, as in measuring.
            val sourceImage = ImageIO.read(ByteArrayInputStream(element.imageData)) ?: return 0
            var maxWidth = (width * element.maxWidthFraction).toInt()
            element.maxWidthPx?.let { maxWidth = min(maxWidth, it) }
            val scale = min(1f, maxWidth.toFloat() / sourceImage.width)
            val scaledWidth = (sourceImage.width * scale).toInt()
            val scaledHeight = (sourceImage.height * scale).toInt()
            val drawX = when (element.alignment) {
                Alignment.Left -> x
                Alignment.Center -> x + (width - scaledWidth) / 2
                Alignment.Right -> x + width - scaledWidth
            }
            // drawImage scales the source into the computed width and height.
            g.drawImage(sourceImage, drawX, y, scaledWidth, scaledHeight, null)
            scaledHeight
        }
        is ColumnsElement -> drawTable(g, element, y, x, width, dpi, document)
        is BlocksElement -> drawColumns(g, element, y, x, width, dpi, document)
        is DividerElement -> {
            // The divider occupies an 8 px band; lines are centred 4 px down, and the double style
            // draws two lines at ±2 px.
            val midY = y + 4
            // The antialiasing hint is saved and restored so only the divider lines are drawn with
            // it off.
            val savedHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING)
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF)
            when (element.style) {
                DividerStyle.Solid -> {
                    g.stroke = BasicStroke(2f)
                    g.drawLine(x, midY, x + width, midY)
                }
                DividerStyle.Dashed -> {
                    // Dashes are 8 px on and 4 px off, with a 2 px line width.
                    g.stroke = BasicStroke(
                        2f,
                        BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_MITER,
                        10f,
                        floatArrayOf(8f, 4f),
                        0f,
                    )
                    g.drawLine(x, midY, x + width, midY)
                }
                DividerStyle.Double -> {
                    g.stroke = BasicStroke(2f)
                    g.drawLine(x, midY - 2, x + width, midY - 2)
                    g.drawLine(x, midY + 2, x + width, midY + 2)
                }
            }
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, savedHint)
            8
        }
        is SpacerElement -> element.lines * lineHeight(dpi, document)
        is DataMatrixElement -> {
            val fractionPx = (width * element.sizeFraction).toInt()
            val sizePx = if (element.maxSizePx != null) min(fractionPx, element.maxSizePx) else fractionPx
            val encoder = DataMatrixWriter()
            val hints = mapOf(
                EncodeHintType.DATA_MATRIX_SHAPE to
                    SymbolShapeHint.FORCE_SQUARE,
            )
            val matrix = encoder.encode(
                element.data,
                BarcodeFormat.DATA_MATRIX,
                0,
                0,
                hints,
            )
            // Same integer module size as measureDataMatrix, so the height returned here matches
            // the measured height.
            val moduleSize = sizePx / matrix.width
            val totalWidth = matrix.width * moduleSize
            val totalHeight = matrix.height * moduleSize
            val drawX = when (element.alignment) {
                Alignment.Left -> x
                Alignment.Center -> x + (width - totalWidth) / 2
                Alignment.Right -> x + width - totalWidth
            }
            // `get` takes column then row; each set module is filled as a square of moduleSize
            // pixels.
            for (row in 0 until matrix.height) {
                for (col in 0 until matrix.width) {
                    if (matrix.get(col, row)) {
                        g.fillRect(
                            drawX + col * moduleSize,
                            y + row * moduleSize,
                            moduleSize,
                            moduleSize,
                        )
                    }
                }
            }
            totalHeight + 4
        }
        is PageBreakElement -> 0
    }

    /**
     * Lays cells out left to right, each advancing by its weighted share of the full width with no
     * gap; cell text is not clipped to its share.
     */
    private fun drawTable(
        g: Graphics2D,
        element: ColumnsElement,
        y: Int,
        x: Int,
        width: Int,
        dpi: Int,
        document: Boolean,
    ): Int {
        val headerFont = styledFont(element.headerStyle, dpi, true, document)
        val bodyFont = styledFont(element.bodyStyle, dpi, true, document)

        val headerFontMetrics = g.getFontMetrics(headerFont)
        val bodyFontMetrics = g.getFontMetrics(bodyFont)

        if (element.columnCount == 0) return 0

        // Header and row cells both use these weights, by index.
        val weights = element.resolvedColumnWeights
        val totalWeight = weights.sum()

        var currentY = y

        val headers = element.headers
        if (!headers.isNullOrEmpty()) {
            g.font = headerFont
            var currentX = x
            for ((index, header) in headers.withIndex()) {
                // Each share is truncated, so rounding losses add up towards the right edge.
                val cellWidth = (width * weights[index] / totalWeight).toInt()
                g.drawString(header, currentX, currentY + headerFontMetrics.ascent)
                currentX += cellWidth
            }
            currentY += headerFontMetrics.height + 4
        }

        g.font = bodyFont
        for (row in element.rows) {
            var currentX = x
            for ((index, cell) in row.withIndex()) {
                // Cells beyond the number of weights are not drawn.
                if (index >= weights.size) break
                val cellWidth = (width * weights[index] / totalWeight).toInt()
                g.drawString(cell, currentX, currentY + bodyFontMetrics.ascent)
                currentX += cellWidth
            }
            currentY += bodyFontMetrics.height + 4
        }

        // The returned height is header plus rows, the same sum measureElement computes.
        return currentY - y
    }

    /**
     * Stacked mode draws blocks one under another with a line-height gap; side-by-side mode draws
     * each block in its own column and returns the tallest column's height.
     */
    private fun drawColumns(
        g: Graphics2D,
        element: BlocksElement,
        y: Int,
        x: Int,
        width: Int,
        dpi: Int,
        document: Boolean,
    ): Int {
        if (element.blocks.isEmpty()) return 0

        if (!isMultiColumn(element, document)) {
            var currentY = y
            for ((index, block) in element.blocks.withIndex()) {
                // The gap goes before every block except the first, matching the (size − 1) gaps
                // in measureColumns.
                if (index > 0) currentY += lineHeight(dpi, document)
                for (cell in block) {
                    val cellHeight = drawElement(g, cell, currentY, x, width, dpi, document)
                    currentY += cellHeight
                }
            }
            return currentY - y
        }

        val widths = columnWidths(element, width, dpi, document)
        // This gap must equal the one subtracted in columnWidths, or columns would drift past the
        // right edge.
        val contentGap = textSize(dpi, document)

        var currentX = x
        var maxHeight = 0
        for ((index, block) in element.blocks.withIndex()) {
            val columnWidth = widths[index]
            var currentY = y
            for (cell in block) {
                val cellHeight = drawElement(g, cell, currentY, currentX, columnWidth, dpi, document)
                currentY += cellHeight
            }
            maxHeight = max(maxHeight, currentY - y)
            currentX += columnWidth + contentGap
        }
        return maxHeight
    }

    /**
     * Greedy word wrap on single spaces: each word joins the current line while it fits; otherwise
     * the line is flushed and the word starts a new one. Newlines get no special handling, and
     * repeated spaces produce empty words.
     */
    private fun wrapText(text: String, font: Font, maxWidth: Int, g: Graphics2D): List<String> {
        // Empty text still gives one (empty) line, so it takes vertical space.
        if (text.isEmpty()) return listOf("")

        val fm = g.getFontMetrics(font)
        val lines = mutableListOf<String>()
        val currentLine = StringBuilder()

        for (word in text.split(" ")) {
            val candidate = if (currentLine.isEmpty()) word else "$currentLine $word"
            // For example, with a 100 px limit, "aa bb" with 40 px words and a 10 px space
            // measures 90 px, so it stays on one line.
            if (fm.stringWidth(candidate) <= maxWidth) {
                currentLine.clear()
                currentLine.append(candidate)
                continue
            }

            flushLine(currentLine, lines)

            val wordFitsOnEmptyLine = fm.stringWidth(word) <= maxWidth
            if (wordFitsOnEmptyLine) {
                currentLine.append(word)
                continue
            }

            // Word is wider than a whole line: break it by characters
            for (c in word) {
                val extended = "$currentLine$c"
                // Checking that the line is non-empty guarantees each line takes at least one
                // character, even if that character alone is wider than maxWidth.
                if (currentLine.isNotEmpty() && fm.stringWidth(extended) > maxWidth) {
                    flushLine(currentLine, lines)
                }
                currentLine.append(c)
            }
        }
        flushLine(currentLine, lines)

        return lines
    }

    /**
     * Empty buffers are skipped, so wrapping never adds blank lines between words.
     */
    private fun flushLine(currentLine: StringBuilder, lines: MutableList<String>) {
        if (currentLine.isNotEmpty()) {
            lines.add(currentLine.toString())
            currentLine.clear()
        }
    }
}
