/*
 * Tests three stages of barcode handling: `parse` turning AAMVA licence text into a
 * `LicenseScanResult`, `JvmBarcodeDecoder` reading PDF417 and Data Matrix codes from image files,
 * and `ParsingFlow` mapping raw scanner bytes to typed results. The `dl` body and the `aamva`
 * helper build a licence text whose header length field is computed from the body, so any edit to
 * the body keeps the header consistent. The `image` helper renders a zxing `BitMatrix` to a
 * temporary PNG, optionally turned, and the decoder tests read that file back.
 */
package com.sydelio.hardware.barcode

import com.google.zxing.BarcodeFormat as ZxingFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.datamatrix.DataMatrixWriter
import com.google.zxing.pdf417.PDF417Writer
import com.sydelio.core.model.DriversLicense
import com.sydelio.core.model.ItemId
import com.sydelio.core.model.PackageId
import com.sydelio.core.model.TicketId
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.io.files.Path

class BarcodeParsingTest {
    /**
     * Each element is a three-letter code followed by its value, one per line, and the body ends
     * in a carriage return. B1 expects DCS, DAC, DAD and DAQ to become the last, first and middle
     * name and the number. Dates are month-first, so DBD08312020 becomes 31 August 2020.
     */
    private val dl = "DLDAQD1234567\nDCSPUBLIC\nDACJOHN\nDADQUINCY\nDBD08312020\nDBB01151980\nDBA01152028\n" +
        "DAG123 MAIN STREET\nDAIANYTOWN\nDAJCA\nDAK958210000  \nDCGUSA\r"

    // An AAMVA text of version 08 with one DL subfile holding [body].
    private fun aamva(body: String = dl) = "@\n\u001e\rANSI 636014080001DL0031${"%04d".format(body.length)}$body"

    @Test
    fun `B1 a version 8 licence gives its names and month-first dates`() {
        // `assertIs` both checks the result type and returns it cast, so `.license` can be read
        // straight away.
        val license = assertIs<LicenseScanResult.Success>(parse(aamva())).license
        // Comparing the four fields as one list shows every mismatch in a single failure message.
        assertEquals(listOf("PUBLIC", "JOHN", "QUINCY", "D1234567"), listOf(license.lastName, license.firstName, license.middleName, license.number))
        // "08312020" is read as month 08, day 31, year 2020, not day-first.
        assertEquals(LocalDate(2020, 8, 31), license.issuedAt)
        assertEquals(LocalDate(1980, 1, 15), license.birthDate)
        assertEquals("USA", license.country)
    }

    @Test
    fun `B1 a text that is not a licence fails with the reason`() {
        // Dropping the first character removes the leading '@', and the failure must carry exactly
        // this message.
        assertEquals(LicenseScanResult.Failure("DL encoding must start with '@'"), parse(aamva().drop(1)))
        // An empty DAQ value fails with the name of the missing field. `aamva` recomputes the
        // length, so only the field is wrong, not the header.
        assertEquals(LicenseScanResult.Failure("id number"), parse(aamva(dl.replace("DAQD1234567\n", "DAQ\n"))))
    }

    /**
     * Set modules are drawn black and unset ones white. With `turns` = 1 each pixel (x, y) moves
     * to (h-1-y, x), a quarter turn clockwise. In a 400x120 matrix the top-left module lands at
     * (119, 0), the top-right corner.
     */
    private fun image(matrix: BitMatrix, turns: Int = 0): Path {
        val w = matrix.width
        val h = matrix.height
        // A quarter turn swaps width and height.
        val img = if (turns % 2 == 0) BufferedImage(w, h, BufferedImage.TYPE_INT_RGB) else BufferedImage(h, w, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until h) for (x in 0 until w) {
            val color = if (matrix[x, y]) 0 else 0xFFFFFF
            if (turns == 1) img.setRGB(h - 1 - y, x, color) else img.setRGB(x, y, color)
        }
        // The PNG goes to a temp file removed when the JVM exits, because the decoder reads from a
        // path, not from memory.
        val file = File.createTempFile("barcode", ".png").apply { deleteOnExit() }
        ImageIO.write(img, "png", file)
        return Path(file.path)
    }

    @Test
    fun `B2 images decode to their text and turn, or fail with the reason`() = runBlocking {
        val decoder = JvmBarcodeDecoder()
        val pdf417 = PDF417Writer().encode("licence text", ZxingFormat.PDF_417, 400, 120)
        // `Success` holds the decoded text and the clockwise turn needed to set the code upright;
        // it is 0 for an upright image.
        assertEquals(BarcodeDecodeResult.Success("licence text", 0), decoder.decode(image(pdf417), BarcodeFormat.PDF417))
        val turned = assertIs<BarcodeDecodeResult.Success>(decoder.decode(image(pdf417, turns = 1), BarcodeFormat.PDF417))
        // turned a quarter clockwise: a three-quarter clockwise turn sets it upright
        assertEquals("licence text" to 270, turned.data to turned.clockwiseTurn)

        val dataMatrix = DataMatrixWriter().encode("item:abc", ZxingFormat.DATA_MATRIX, 120, 120)
        assertEquals("item:abc", assertIs<BarcodeDecodeResult.Success>(decoder.decode(image(dataMatrix), BarcodeFormat.DATA_MATRIX)).data)
        // One pixel a module: read only by the 2x upscale retry.
        val tiny = DataMatrixWriter().encode("item:abc", ZxingFormat.DATA_MATRIX, 0, 0)
        // Copies the minimal matrix two modules in from each edge, leaving a blank border of two
        // modules around the code.
        val padded = BitMatrix(tiny.width + 4, tiny.height + 4).apply {
            for (y in 0 until tiny.height) for (x in 0 until tiny.width) if (tiny[x, y]) set(x + 2, y + 2)
        }
        assertEquals("item:abc", assertIs<BarcodeDecodeResult.Success>(decoder.decode(image(padded), BarcodeFormat.DATA_MATRIX)).data)

        // A fresh 200x200 `BitMatrix` has no set bits, so the image is all white: it is readable
        // but holds no code.
        val blank = image(BitMatrix(200, 200))
        assertEquals(BarcodeDecodeResult.FailureReason.NoBarcode, assertIs<BarcodeDecodeResult.Failure>(decoder.decode(blank, BarcodeFormat.DATA_MATRIX)).reason)
        // A .png name over plain text cannot be read as an image. This gives `UnreadableImage`, a
        // different reason from `NoBarcode`.
        val text = File.createTempFile("not-an-image", ".png").apply { writeText("hello"); deleteOnExit() }
        assertEquals(BarcodeDecodeResult.FailureReason.UnreadableImage, assertIs<BarcodeDecodeResult.Failure>(decoder.decode(Path(text.path), BarcodeFormat.PDF417)).reason)
    }

    @Test
    fun `B3 raw scans become licences, ids or failures`() = runBlocking {
        val id = Uuid.random()
        // The order matters: the results are checked by position, one per raw scan.
        val raw = listOf(
            RawBarcode(aamva().encodeToByteArray(), 17),
            RawBarcode("ticket:$id".encodeToByteArray(), 27),
            RawBarcode("package:$id".encodeToByteArray(), 27),
            RawBarcode("item:$id".encodeToByteArray(), 27),
            RawBarcode("item:not-a-uuid".encodeToByteArray(), 27),
            RawBarcode("lot:$id".encodeToByteArray(), 27),
            RawBarcode("123456".encodeToByteArray(), 8),
        )
        // `toList` collects the seven results in the order the scans were emitted.
        val results = ParsingFlow(flowOf(*raw.toTypedArray())).toList()
        assertIs<DriversLicense>(assertIs<ParseResult.Valid>(results[0]).data)
        // The prefixes ticket:, package: and item:, each followed by a UUID, become the matching
        // typed id around that same UUID.
        assertEquals(listOf(TicketId(id), PackageId(id), ItemId(id)), results.subList(1, 4).map { (it as ParseResult.Valid).data })
        // An item: prefix with text that is not a UUID, an unknown prefix, and bare digits all
        // give the same failure message.
        assertEquals(List(3) { ParseResult.ParseFailure("Unrecognized barcode") }, results.subList(4, 7))
    }
}
