package com.sydelio.hardware.print

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream

import javax.imageio.ImageIO

object BitmapEncoder {

    /**
     * Convert a PNG file to a black-and-white ZPL ^GFA bitmap string.
     *
     * @param pngBytes raw PNG file bytes
     * @param targetWidth printer dot width
     * @param targetHeight optional height; if null keeps original aspect ratio
     */
    fun encodeBitmap(
        pngBytes: ByteArray,
        targetWidth: Int,
        targetHeight: Int? = null,
    ): String {
        // Load PNG
        val original = try {
            // Unreadable or unsupported input yields an empty string, not a command.
            ImageIO.read(ByteArrayInputStream(pngBytes)) ?: return ""
        } catch (e: Exception) {
            return ""
        }

        // Scale to target dimensions
        val aspectRatio = original.height.toDouble() / original.width
        val scaledW = targetWidth
        // Height keeps proportions, truncated: a 400x200 PNG at width 812 gives 406 rows.
        val scaledH = targetHeight ?: (targetWidth * aspectRatio).toInt()

        val scaled = BufferedImage(scaledW, scaledH, BufferedImage.TYPE_INT_ARGB)
        val g = scaled.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(original, 0, 0, scaledW, scaledH, null)
        g.dispose()

        // Threshold to binary and pack into bytes
        val bytesPerRow = (scaledW + 7) / 8
        // Rows pad to whole bytes: width 203 gives 26 bytes, last 5 bits white.
        val totalBytes = bytesPerRow * scaledH
        val sb = StringBuilder(totalBytes * 2) // hex string

        for (y in 0 until scaledH) {
            for (xByte in 0 until bytesPerRow) {
                var byte = 0
                for (bit in 0 until 8) {
                    val x = xByte * 8 + bit
                    val isBlack = if (x < scaledW) {
                        val argb = scaled.getRGB(x, y)
                        val alpha = (argb shr 24) and 0xFF
                        // Mostly transparent pixels print blank, whatever their color.
                        if (alpha < 128) false // transparent = white
                        else {
                            // Convert to grayscale luminance
                            val r = (argb shr 16) and 0xFF
                            val g = (argb shr 8) and 0xFF
                            val b = argb and 0xFF
                            val lum = 0.299 * r + 0.587 * g + 0.114 * b
                            lum < 128
                        }
                    } else false
                    if (isBlack) {
                        // Leftmost pixel takes the high bit; a set bit prints a dot.
                        byte = byte or (1 shl (7 - bit))
                    }
                }
                sb.append("%02X".format(byte))
            }
        }

        // Counts are in bytes; the hex data holds two characters per byte.
        return "^GFA,$totalBytes,$totalBytes,$bytesPerRow,$sb"
    }
}
