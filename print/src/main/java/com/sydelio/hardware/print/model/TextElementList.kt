/*
 * Gathers written text into an ordered list, adding one TextElement per writeText call, so any
 * TextWriter user such as AddressPrinter can fill a block.
 */
package com.sydelio.hardware.print.model

class TextElementList : TextWriter {
  val elements: MutableList<PrintElement.TextElement> = mutableListOf()

  override fun writeText(
    text: String,
    style: PrintElement.TextStyle,
    alignment: PrintElement.Alignment,
    mono: Boolean,
  ) {
    elements.add(
      PrintElement.TextElement(
        content = text,
        style = style,
        alignment = alignment,
        mono = mono,
      ),
    )
  }
}
