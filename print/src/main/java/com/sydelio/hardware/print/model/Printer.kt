/*
 * Models a printer and converts it to and from a "<driver>:<identifier>" string. Parsing restores
 * only the driver and identifier, sets the name to the identifier text and leaves the other fields
 * at their defaults.
 */
package com.sydelio.hardware.print.model

data class Printer(
    val name: String,
    val identifier: String? = null,
    val driver: PrinterDriver = PrinterDriver.System,
    val connectionType: ConnectionType? = null,
    val model: String? = null,
    val paperWidthPx: Int = 576,
    val dpi: Int = 203,
) {
    fun serialize(): String {
        val d = when (driver) {
            PrinterDriver.System -> "system"
            PrinterDriver.StarMicronics -> "star"
            PrinterDriver.Zebra -> "zebra"
        }
        return "$d:${identifier ?: ""}"
    }

    companion object {
        // Expects "<driver>:<identifier>"; the identifier also becomes the printer's name.
        fun parse(serialized: String?): Printer? {
            if (serialized.isNullOrBlank()) return null
            // limit = 2 keeps any later colons inside the identifier, so "zebra:a:b" gives
            // identifier "a:b".
            val parts = serialized.split(":", limit = 2)
            if (parts.size != 2) return null
            val driver = when (parts[0]) {
                "system" -> PrinterDriver.System
                "star" -> PrinterDriver.StarMicronics
                "zebra" -> PrinterDriver.Zebra
                else -> return null
            }
            // An empty identifier becomes null, which undoes serialize writing null as "".
            val id = parts[1].ifEmpty { null }
            return Printer(driver = driver, identifier = id, name = parts[1])
        }
    }
}
