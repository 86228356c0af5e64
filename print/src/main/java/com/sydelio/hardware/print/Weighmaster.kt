/*
 * Name and optional license of one seller, as built by PrintService.buildPlan.
 */
package com.sydelio.hardware.print

data class Weighmaster(
    val name: String,
    val license: String?
)
