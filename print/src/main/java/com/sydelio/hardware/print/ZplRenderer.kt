/*
 * Turns a list of print elements into one ZPL label format string, opened with ^XA and closed with
 * ^XZ. render converts the label size and margins from millimetres to dots once. It then walks the
 * elements with a single vertical cursor y, starting at zero, and each branch emits ^FO-positioned
 * fields at the current y and moves y down by the height it used. Text, text blocks and table
 * cells go through renderTextElement or inline ^FB fields, and all field data passes through
 * escapeZpl. The copy count is written only after the last element.
 */
package com.sydelio.hardware.print

import com.sydelio.hardware.print.model.LabelConfig
import com.sydelio.hardware.print.model.PrintElement
import com.sydelio.hardware.print.model.PrintElement.Alignment
import com.sydelio.hardware.print.model.PrintElement.DividerStyle
import com.sydelio.hardware.print.model.PrintElement.TextStyle

/**
 * Minimal Zebra Programming Language II renderer.
 *
 * PrintElements are lowered to ZPL using the built-in scalable font 0 — no vendor downloadable
 * fonts required. Coordinates are dots, derived from the label's mm size at the printer DPI, since
 * ZPL has no abstract mm unit. All elements lower in document order.
 */
internal object ZplRenderer {

    fun render(elements: List<PrintElement>, config: LabelConfig, dpi: Int, copies: Int): String {
        // For example, 203 dpi gives about 7.99 dots/mm, so a 50 mm width becomes 399 dots after
        // toInt truncates.
        val dotsPerMm = dpi / 25.4f
        val widthDots = (config.widthMm * dotsPerMm).toInt()
        val heightDots = (config.heightMm * dotsPerMm).toInt()
        val marginLeftDots = (config.marginLeftMm * dotsPerMm).toInt()
        val marginTopDots = (config.marginTopMm * dotsPerMm).toInt()
        // Both side margins are subtracted, so every element is laid out within this width.
        val printableWidthDots =
            ((config.widthMm - config.marginLeftMm - config.marginRightMm) * dotsPerMm).toInt()

        val zpl = StringBuilder()
        zpl.appendLine("^XA")
        zpl.appendLine("^CI28") // UTF-8 so accents and symbols survive
        zpl.appendLine("^PW$widthDots")
        zpl.appendLine("^LL$heightDots")
        // ^LH moves the label origin to the top-left margin, so every ^FO below uses x and y
        // relative to the margins rather than the label edge.
        zpl.appendLine("^LH$marginLeftDots,$marginTopDots")

        // The vertical cursor in dots. Every element branch reads it for its ^FO and then advances
        // it, except page breaks, which leave it unchanged.
        var y = 0
        for (element in elements) {
            when (element) {
                is PrintElement.TextElement ->
                    y = renderTextElement(zpl, element, y, printableWidthDots)

                is PrintElement.BlocksElement -> {
                    // The gap goes only between blocks, not before the first one.
                    element.blocks.forEachIndexed { index, block ->
                        if (index > 0) y += BLOCK_GAP_DOTS
                        for (textElement in block) {
                            y = renderTextElement(zpl, textElement, y, printableWidthDots)
                        }
                    }
                }

                is PrintElement.DividerElement -> {
                    // Each line is a ^GB box whose border thickness equals its height, which makes
                    // it a filled bar 2 dots tall.
                    val thickness = 2
                    when (element.style) {
                        DividerStyle.Solid -> {
                            zpl.appendLine("^FO0,$y")
                            zpl.appendLine("^GB$printableWidthDots,$thickness,$thickness,B,0^FS")
                            y += thickness + 8
                        }

                        DividerStyle.Double -> {
                            zpl.appendLine("^FO0,$y")
                            zpl.appendLine("^GB$printableWidthDots,$thickness,$thickness,B,0^FS")
                            val gap = 4
                            zpl.appendLine("^FO0,${y + thickness + gap}")
                            zpl.appendLine("^GB$printableWidthDots,$thickness,$thickness,B,0^FS")
                            // A double divider advances 2*2 + 4 + 8 = 16 dots: two bars, the gap
                            // between them, and the usual 8-dot trailing space.
                            y += thickness * 2 + gap + 8
                        }

                        DividerStyle.Dashed -> {
                            val dashWidth = 12
                            val gap = 6
                            var x = 0
                            // Only whole dashes are drawn. With a 100-dot width, dashes start at x
                            // = 0, 18, 36, 54 and 72, and the next one at 90 would end at 102, so
                            // five are emitted.
                            while (x + dashWidth <= printableWidthDots) {
                                zpl.appendLine("^FO$x,$y")
                                zpl.appendLine("^GB$dashWidth,$thickness,$thickness,B,0^FS")
                                x += dashWidth + gap
                            }
                            y += thickness + 8
                        }
                    }
                }

                is PrintElement.DataMatrixElement -> {
                    // The module size treats the symbol as 20 modules wide, takes the smaller of
                    // the width fraction and maxSizePx, and never goes below 4 dots. For example,
                    // 0.5 of 384 dots is 192, and 192 / 20 = 9.6 truncates to 9, which makes a
                    // 180-dot symbol.
                    val moduleWidthDots =
                        (minOf(element.sizeFraction * printableWidthDots, element.maxSizePx?.toFloat() ?: Float.MAX_VALUE) / 20).toInt()
                            .let { if (it < 4) 4 else it }
                    val symbolWidth = moduleWidthDots * 20
                    val symbolHeight = moduleWidthDots * 20
                    val x = when (element.alignment) {
                        Alignment.Left -> 0
                        Alignment.Center -> maxOf(0, (printableWidthDots - symbolWidth) / 2)
                        Alignment.Right -> maxOf(0, printableWidthDots - symbolWidth)
                    }
                    zpl.appendLine("^FO$x,$y")
                    // ^BX draws a Data Matrix with normal orientation, this module size and
                    // quality level 200.
                    zpl.appendLine("^BXN,$moduleWidthDots,200")
                    // ^FH makes the printer decode the underscore hex escapes that escapeZpl
                    // writes into the data.
                    zpl.appendLine("^FH^FD${escapeZpl(element.data)}^FS")
                    y += symbolHeight + 8
                }

                is PrintElement.ImageElement -> {
                    var maxWidthDots = (printableWidthDots * element.maxWidthFraction).toInt()
                    element.maxWidthPx?.let { maxWidthDots = minOf(maxWidthDots, it) }
                    val encoded = BitmapEncoder.encodeBitmap(element.imageData, maxWidthDots)
                    // An empty encoding emits nothing and leaves y unchanged.
                    if (encoded.isNotEmpty()) {
                        // Field 1 of the encoded command is the byte count, field 3 the bytes per row.
                        val parts = encoded.split(",", limit = 5)
                        // If the field can't be parsed, the row width falls back to the allowed
                        // width divided by 8 dots per byte.
                        val bytesPerRow = parts.getOrNull(3)?.toIntOrNull() ?: (maxWidthDots / 8)
                        val widthDots = bytesPerRow * 8
                        val total = parts.getOrNull(1)?.toIntOrNull() ?: 0
                        // Each row holds bytesPerRow bytes, so the row count is the height. For
                        // example, 4800 bytes at 48 bytes per row gives 100 dots.
                        val heightDots = if (bytesPerRow > 0) total / bytesPerRow else 0
                        val x = when (element.alignment) {
                            Alignment.Left -> 0
                            Alignment.Center -> maxOf(0, (printableWidthDots - widthDots) / 2)
                            Alignment.Right -> maxOf(0, printableWidthDots - widthDots)
                        }
                        zpl.appendLine("^FO$x,$y")
                        zpl.appendLine("$encoded^FS")
                        y += heightDots + 8
                    }
                }

                is PrintElement.TextRowElement -> {
                    // Both sides print at the same origin in full-width one-line field blocks, one
                    // left-justified and one right-justified, so they share a line.
                    val (leftHeight, _) = element.leftStyle.labelDots()
                    val (rightHeight, _) = element.rightStyle.labelDots()
                    zpl.appendLine("^FO0,$y")
                    zpl.appendLine("^A0N,$leftHeight,$leftHeight")
                    zpl.appendLine("^FB$printableWidthDots,1,0,L,0")
                    zpl.appendLine("^FH^FD${escapeZpl(element.left)}^FS")
                    zpl.appendLine("^FO0,$y")
                    zpl.appendLine("^A0N,$rightHeight,$rightHeight")
                    zpl.appendLine("^FB$printableWidthDots,1,0,R,0")
                    zpl.appendLine("^FH^FD${escapeZpl(element.right)}^FS")
                    // The row takes the height of the taller of its two fonts.
                    y += maxOf(leftHeight, rightHeight) + 4
                }

                is PrintElement.ColumnsElement -> {
                    // A table with no columns is skipped entirely and emits no headers.
                    if (element.columnCount == 0) continue
                    val total = element.resolvedColumnWeights.sum()
                    // Each weight becomes a share of the printable width, truncated. For example,
                    // weights [2, 1] over 384 dots give widths 256 and 128.
                    val widths = element.resolvedColumnWeights.map { (it / total * printableWidthDots).toInt() }

                    element.headers?.takeIf { it.isNotEmpty() }?.let { headers ->
                        val (headerDots, _) = element.headerStyle.labelDots()
                        var x = 0
                        headers.forEachIndexed { index, header ->
                            zpl.appendLine("^FO$x,$y")
                            zpl.appendLine("^A0N,$headerDots,$headerDots")
                            zpl.appendLine("^FB${widths[index]},1,0,L,0")
                            zpl.appendLine("^FH^FD${escapeZpl(header)}^FS")
                            x += widths[index]
                        }
                        y += headerDots + 4
                    }

                    val (bodyDots, _) = element.bodyStyle.labelDots()
                    for (row in element.rows) {
                        var x = 0
                        row.forEachIndexed { index, cell ->
                            if (index < widths.size) {
                                zpl.appendLine("^FO$x,$y")
                                zpl.appendLine("^A0N,$bodyDots,$bodyDots")
                                zpl.appendLine("^FB${widths[index]},1,0,L,0")
                                zpl.appendLine("^FH^FD${escapeZpl(cell)}^FS")
                                x += widths[index]
                            }
                        }
                        y += bodyDots + 4
                    }
                }

                is PrintElement.SpacerElement -> y += element.lines * LINE_GAP_DOTS

                is PrintElement.PageBreakElement -> Unit // ignored on labels
            }
        }

        // Single copies need no ^PQ, because the format prints once by default.
        if (copies > 1) {
            // ^PQ sets the print quantity.
            zpl.appendLine("^PQ$copies,0,1,Y")
        }
        zpl.appendLine("^XZ")
        return zpl.toString()
    }

    /** Renders one text element as a wrapped ^FB field; returns the advanced y cursor. */
    private fun renderTextElement(
        zpl: StringBuilder,
        element: PrintElement.TextElement,
        y: Int,
        printableWidthDots: Int,
    ): Int {
        // Only the first value of the pair is used, as both the font height and width.
        val (fontDots, _) = element.style.labelDots()
        val alignChar = when (element.alignment) {
            Alignment.Left -> "L"
            Alignment.Center -> "C"
            Alignment.Right -> "R"
        }
        // Wrap happens in the ^FB field, so give it enough rows for the whole content rather
        // than letting long text overprint the line below, at most 10.
        val maxCharsPerLine = maxOf(1, printableWidthDots / maxOf(1, fontDots))
        // Empty content still reserves one line. Text that needs more than 10 lines is capped at
        // 10 rows.
        val lines = ((element.content.length + maxCharsPerLine - 1) / maxCharsPerLine).coerceIn(1, 10)
        zpl.appendLine("^FO0,$y")
        zpl.appendLine("^A0N,$fontDots,$fontDots")
        zpl.appendLine("^FB$printableWidthDots,$lines,0,$alignChar,0")
        zpl.appendLine("^FH^FD${escapeZpl(element.content)}^FS")
        return y + lines * (fontDots + 4)
    }

    /** Writes ^ as _5e, _ as _5f and ~ as _7e so content can't inject commands. */
    private fun escapeZpl(text: String): String {
        // Underscore must be escaped too, because ^FH treats it as the start of a hex escape.
        val out = StringBuilder()
        for (ch in text) {
            when (ch) {
                '^' -> out.append("_5e")
                '_' -> out.append("_5f")
                '~' -> out.append("_7e")
                else -> out.append(ch)
            }
        }
        return out.toString()
    }

    /**
     * Returns the style's labelDots value twice. Every caller uses only the first element.
     */
    private fun TextStyle.labelDots(): Pair<Int, Int> {
        val size = labelDots
        return size to size
    }

    /**
     * Each spacer line advances y by 28 dots, and the gap between text blocks is the same size.
     */
    private const val LINE_GAP_DOTS = 28
    private const val BLOCK_GAP_DOTS = 28
}
