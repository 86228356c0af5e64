/*
 * Lists the three printer driver choices a caller can select.
 */
package com.sydelio.hardware.print.model

enum class PrinterDriver {
  StarMicronics,

  Zebra,

  System,
}
