/*
 * Declares a suspending contract for writing a titled list of print elements to a file path.
 */
package com.sydelio.hardware.print

import com.sydelio.hardware.print.model.PrintElement
import kotlinx.io.files.Path

interface DocumentWriter {
    suspend fun write(
        title: String,
        elements: List<PrintElement>,
        path: Path,
    )
}
