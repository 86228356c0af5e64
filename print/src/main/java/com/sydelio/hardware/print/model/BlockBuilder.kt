/*
 * Collects text blocks, each built through a TextElementList receiver; a block that writes nothing
 * is dropped rather than stored as empty.
 */
package com.sydelio.hardware.print.model

class BlockBuilder {
  val blocks: MutableList<List<PrintElement.TextElement>> = mutableListOf()

  fun addBlock(block: TextElementList.() -> Unit) {
    val list = TextElementList().apply(block).elements
    if (list.isNotEmpty()) blocks.add(list)
  }
}
