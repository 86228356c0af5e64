/*
 * Three printer kinds: thermal receipt, thermal label and general document printers.
 */
package com.sydelio.hardware.print

enum class PrinterType {
    ThermalReceipt,
    ThermalLabel,
    Document
}
