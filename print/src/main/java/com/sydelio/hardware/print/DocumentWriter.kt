package com.sydelio.hardware.print

import com.sydelio.hardware.print.model.PrintElement
import kotlinx.io.files.Path

interface DocumentWriter {
    suspend fun write(
        format: String,
        elements: List<PrintElement>,
        outputPath: Path,
    )
}
