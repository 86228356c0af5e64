@file:JvmName("PrinterDriverMapper")

package com.sydelio.hardware.print

import com.sydelio.hardware.print.model.PrinterDriver

/** Collapse a [PrinterDriver] into its native [PrinterType] family. */
fun toPrinterType(driver: PrinterDriver): PrinterType = when (driver) {
    // With no else branch, any new driver must be mapped here before this compiles.
    PrinterDriver.StarMicronics -> PrinterType.ThermalReceipt
    PrinterDriver.Zebra -> PrinterType.ThermalLabel
    PrinterDriver.System -> PrinterType.Document
}
