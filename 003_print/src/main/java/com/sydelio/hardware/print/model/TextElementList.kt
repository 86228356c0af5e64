package com.sydelio.hardware.print.model

class TextElementList : TextWriter {
  val elements: MutableList<PrintElement.Text> = mutableListOf()

  override fun writeText(
    text: String,
    style: PrintElement.TextStyle,
    alignment: PrintElement.Alignment,
    mono: Boolean,
  ) {
    elements.add(
      PrintElement.Text(
        content = text,
        style = style,
        alignment = alignment,
        mono = mono,
      ),
    )
  }
}
