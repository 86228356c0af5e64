/*
 * Converts PageConfig millimetre measures into pixels at a given dpi or into points, and printer
 * dots into points, going through inches at 25.4 mm and 72 points each.
 */
package com.sydelio.hardware.print.model

import kotlin.math.roundToInt

/** mm → points (1/72 inch). PDF's coordinate unit. */
private const val POINTS_PER_INCH = 72f
private const val MM_PER_INCH = 25.4f

/** Printable content width/height in pixels at [dpi] (page minus margins). */
fun printableWidthPx(c: PageConfig, dpi: Int): Int =
    ((c.widthMm - c.marginLeftMm - c.marginRightMm) * dpi / MM_PER_INCH).roundToInt()

/**
 * Default Letter: 279.4 − 12.7 − 12.7 = 254 mm, ten inches, so 2030 px at 203 dpi.
 */
fun printableHeightPx(c: PageConfig, dpi: Int): Int =
    ((c.heightMm - c.marginTopMm - c.marginBottomMm) * dpi / MM_PER_INCH).roundToInt()

internal fun PageConfig.widthPoints() = widthMm * POINTS_PER_INCH / MM_PER_INCH
internal fun PageConfig.heightPoints() = heightMm * POINTS_PER_INCH / MM_PER_INCH
internal fun PageConfig.leftMarginPoints() = marginLeftMm * POINTS_PER_INCH / MM_PER_INCH
internal fun PageConfig.topMarginPoints() = marginTopMm * POINTS_PER_INCH / MM_PER_INCH

internal fun dotsToPoints(dots: Int, dpi: Int) = dots * POINTS_PER_INCH / dpi
