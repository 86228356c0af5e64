/*
 * Runs a block on a fresh ContentBuilder and returns the elements it added.
 */
package com.sydelio.hardware.print.model

import co.touchlab.kermit.Logger

val logger =
    Logger.withTag("PrintContentBuilder")


fun printContent(block: ContentBuilder.() -> Unit): List<PrintElement> {
    val builder = ContentBuilder()
    block(builder)
    return builder.build()
}
