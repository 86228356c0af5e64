package com.sydelio.hardware.print.model

/**
 * Label dimensions and margins in mm.
 */
data class LabelConfig(
  val widthMm: Float = 101.6f,
  val heightMm: Float = 152.4f,
  val marginTopMm: Float = 10f,
  private val marginBottomMm: Float = 10f,
  val marginLeftMm: Float = 2.5f,
  val marginRightMm: Float = 2.5f,
)
