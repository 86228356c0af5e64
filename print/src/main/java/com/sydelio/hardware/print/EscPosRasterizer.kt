package com.sydelio.hardware.print

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toPixelMap

/**
 * Encodes an [ImageBitmap] into a 1-bit raster command
 * stream for receipt printers.
 */
object EscPosRasterizer {

    /**
     * Bit-pack an [ImageBitmap] into raster commands; dark
     * pixels (luminance below 0.5) become set bits.
     *
     * @param bitmap the rendered receipt.
     * @param beep whether to append `BEL` at the end.
     */
    fun toEscPosRaster(bitmap: ImageBitmap, beep: Boolean): ByteArray {
        val w = bitmap.width
        val h = bitmap.height
        // Bytes per row, rounded up; a 10-pixel row needs 2 bytes, with the last 6 bits left
        // clear.
        val wb = (w + 7) / 8
        val pm = bitmap.toPixelMap()

        val b = mutableListOf<Byte>()

        b.add(ESC)
        b.add('@'.code.toByte())

        b.add(ESC)
        b.add(0x1E)
        b.add('a'.code.toByte())
        b.add(0x01)

        b.add(ESC)
        b.add('*'.code.toByte())
        b.add(0x72)
        b.add('A'.code.toByte())

        b.add(ESC)
        b.add('*'.code.toByte())
        b.add(0x72)
        b.add('P'.code.toByte())
        b.add(0x30)
        b.add(0x00)

        for (y in 0 until h) {
            b.add('b'.code.toByte())
            // Row length is sent low byte first; 300 bytes becomes 0x2C then 0x01.
            b.add((wb and 0xFF).toByte())
            b.add((wb shr 8 and 0xFF).toByte())
            for (byte in 0 until wb) {
                var v = 0
                for (bit in 0 until 8) {
                    val x = byte * 8 + bit
                    // Bits past the image width stay 0 and print blank.
                    if (x < w) {
                        val col = pm[x, y]
                        // Weights sum to 1, so lum stays within 0..1.
                        val lum = col.red * 0.299f + col.green * 0.587f + col.blue * 0.114f
                        // The leftmost pixel of each group takes the highest bit.
                        if (lum < 0.5f) v = v or (0x80 shr bit)
                    }
                }
                b.add(v.toByte())
            }
        }

        b.add(ESC)
        b.add('*'.code.toByte())
        b.add(0x72)
        b.add('B'.code.toByte())

        if (beep) b.add(BEL)

        return b.toByteArray()
    }

    private const val ESC = 0x1B.toByte()
    private const val BEL = 0x07.toByte()
}
