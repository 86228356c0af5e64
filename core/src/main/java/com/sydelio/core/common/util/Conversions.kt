/*
 * Holds small conversions used when reading scans and image files: bytes to text, text to a UUID
 * or null, and a kotlinx-io `Path` to a java.io input stream.
 */
package com.sydelio.core.common.util

import java.io.FileInputStream
import java.io.InputStream
import kotlin.uuid.Uuid
import kotlinx.io.files.Path

/** The scanned bytes as text. */
fun ByteArray.toBarcodeData(): String = decodeToString()

/**
 * Returns null instead of throwing when the text is not a UUID.
 */
fun String.toUuidOrNull(): Uuid? = Uuid.parseOrNull(this)

fun Path.inputStream(): InputStream = FileInputStream(toString())
