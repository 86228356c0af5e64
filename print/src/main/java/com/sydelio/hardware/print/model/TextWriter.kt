package com.sydelio.hardware.print.model

/**
 * Receives styled, aligned lines of text for printing.
 */
interface TextWriter {
    /**
     * Implementations inherit these defaults; Kotlin overrides cannot declare their own.
     */
    fun writeText(
        text: String,
        style: PrintElement.TextStyle = PrintElement.TextStyle.Normal,
        alignment: PrintElement.Alignment = PrintElement.Alignment.Left,
        mono: Boolean = false,
    )
}
