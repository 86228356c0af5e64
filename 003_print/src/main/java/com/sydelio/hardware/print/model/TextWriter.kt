package com.sydelio.hardware.print.model

/**
 * Receives styled, aligned lines of text for printing.
 */
internal interface TextWriter {
    fun text(
        text: String,
        style: PrintElement.TextStyle = PrintElement.TextStyle.Normal,
        alignment: PrintElement.Alignment = PrintElement.Alignment.Left,
        bold: Boolean = false,
    )
}
