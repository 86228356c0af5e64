package com.sydelio.hardware.print.model

class TableBuilder {
  /**
   * Rows keep insertion order and may differ in cell count; nothing checks width.
   */
  val rows: MutableList<List<String>> = mutableListOf()

  /** Adds a row with the given cell values. */
  fun addRow(vararg cells: String) {
    rows.add(cells.toList())
  }
}
