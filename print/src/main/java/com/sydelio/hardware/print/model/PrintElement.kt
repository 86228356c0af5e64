/*
 * Defines the closed set of printable content items: text lines, two-sided rows, images,
 * DataMatrix codes, side-by-side text blocks, tables, dividers, spacers and page breaks. Because
 * the interface is sealed, a when over PrintElement can be exhaustive without an else branch. The
 * nested enums carry shared styling. TextStyle gives one size per output kind, while Alignment and
 * DividerStyle choose placement and rule look.
 */
package com.sydelio.hardware.print.model

sealed interface PrintElement {

  data class TextElement(
    val content: String,
    val style: TextStyle,
    val alignment: Alignment,
    val mono: Boolean,
  ) : PrintElement

  /**
   * A row with left-aligned and right-aligned text.
   */
  data class TextRowElement(
    val left: String,
    val right: String,
    val leftStyle: TextStyle,
    val rightStyle: TextStyle,
    val mono: Boolean,
  ) : PrintElement

  /**
   * An image given as raw bytes.
   */
  data class ImageElement(
    val imageData: ByteArray,
    val alignment: Alignment,
    val maxWidthFraction: Float,
    val maxWidthPx: Int?,
  ) : PrintElement {
    /**
     * Reports the byte count instead of the array, because a ByteArray's own toString shows only a
     * type tag and identity hash, not content.
     */
    override fun toString(): String =
      "Image(imageData=${imageData.size} bytes, alignment=$alignment, " +
        "maxWidthFraction=$maxWidthFraction, maxWidthPx=$maxWidthPx)"
  }

  /**
   * A 2D DataMatrix barcode.
   */
  data class DataMatrixElement(
    val data: String,
    val sizeFraction: Float,
    val maxSizePx: Int?,
    val alignment: Alignment,
  ) : PrintElement

  /**
   * Side-by-side text blocks rendered as columns.
   */
  data class BlocksElement(
    val blocks: List<List<TextElement>>,
    private val columnWeights: List<Float>?,
  ) : PrintElement {
    /**
     * Weights are resolved on every call through normalizeWeights, with one slot per block, and
     * the raw list stays private.
     */
    fun getColumnWeights(): List<Float> = normalizeWeights(columnWeights, blocks.size)
  }

  /**
   * Multi-column table with optional header row.
   */
  data class ColumnsElement(
    val headers: List<String>?,
    val rows: List<List<String>>,
    private val columnWeights: List<Float>?,
    val headerStyle: TextStyle,
    val bodyStyle: TextStyle,
  ) : PrintElement {
    /** Number of columns derived from headers or the first row. */
    val columnCount: Int
      get() = if (!headers.isNullOrEmpty()) headers.size else rows.firstOrNull()?.size ?: 0

    /**
     * Sized by columnCount, so headers take priority over the first row; for example, null headers
     * and a three-cell first row ask normalizeWeights for 3 weights.
     */
    val resolvedColumnWeights: List<Float> get() = normalizeWeights(columnWeights, columnCount)
  }

  data class DividerElement(
    val style: DividerStyle = DividerStyle.Solid,
  ) : PrintElement

  data class SpacerElement(
    val lines: Int = 1,
  ) : PrintElement

  /**
   * Page break marker.
   */
  data object PageBreakElement : PrintElement

  enum class TextStyle(
    val receiptPt: Float,
    val documentPt: Float,
    val labelDots: Int,
    val isBold: Boolean,
  ) {
    Small(receiptPt = 7f, documentPt = 8f, labelDots = 20, isBold = false),
    Normal(receiptPt = 8f, documentPt = 11f, labelDots = 40, isBold = false),
    /**
     * Bold has the same size as Normal on every scale and differs only in isBold.
     */
    Bold(receiptPt = 8f, documentPt = 11f, labelDots = 40, isBold = true),
    Title(receiptPt = 12f, documentPt = 16f, labelDots = 60, isBold = true),
    LargeBold(receiptPt = 14f, documentPt = 20f, labelDots = 80, isBold = true),
  }

  enum class Alignment {
    Left,
    Center,
    Right,
  }

  enum class DividerStyle {
    Solid,
    Dashed,
    Double,
  }
}
