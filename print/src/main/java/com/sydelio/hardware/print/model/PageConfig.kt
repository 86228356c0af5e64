package com.sydelio.hardware.print.model

/** Physical page size & margins for [PrintJob.Document], in millimetres.
 *  Default: US Letter (612×792 pt) with 0.5in margins. */
data class PageConfig(
    val widthMm: Float = 215.9f,
    val heightMm: Float = 279.4f,
    val marginTopMm: Float = 12.7f,
    val marginBottomMm: Float = 12.7f,
    val marginLeftMm: Float = 12.7f,
    val marginRightMm: Float = 12.7f,
)
