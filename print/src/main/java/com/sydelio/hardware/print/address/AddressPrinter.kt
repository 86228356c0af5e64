/*
 * Writes an address to a TextWriter as up to three lines, one per address part, skipping parts
 * that are null and using one alignment for every line.
 */
package com.sydelio.hardware.print.address

import com.sydelio.core.model.Address
import com.sydelio.hardware.print.model.PrintElement
import com.sydelio.hardware.print.model.TextWriter

object AddressPrinter {
fun printAddress(
  writer: TextWriter,
  address: Address,
  alignment: PrintElement.Alignment = PrintElement.Alignment.Left,
) {
  address.address1?.let { writer.writeText(text = it, alignment = alignment) }
  // Unlike address1, address2 is also skipped when blank, so an empty second line is never
  // written.
  address.address2
    ?.takeIf { it.isNotBlank() }
    ?.let { writer.writeText(text = it, alignment = alignment) }
  address.address3()?.let { writer.writeText(text = it, alignment = alignment) }
}
}
