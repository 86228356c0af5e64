/*
 * Decodes a PDF417 or Data Matrix code from an image file with ZXing, on the IO dispatcher. decode
 * picks a reader for the format, loads the file through ImageIO and passes it to decodeImage. If
 * nothing is found and the image is small, it retries once on a 2x copy made by scaleImage, using
 * the same reader. Unreadable files and missing codes come back as Failure values, not exceptions.
 */
package com.sydelio.hardware.barcode

import co.touchlab.kermit.Logger
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Reader
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.datamatrix.DataMatrixReader
import com.google.zxing.pdf417.PDF417Reader
import com.sydelio.core.common.util.inputStream
import dev.zacsweers.metro.Inject
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.util.concurrent.CancellationException
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path

/**
 * JVM implementation of [BarcodeDecoder] using ZXing.
 *
 * Supports PDF417 and Data Matrix codes.
 */
@Inject
public class JvmBarcodeDecoder : BarcodeDecoder {
    private val log = Logger.withTag("JvmBarcodeImageDecoder")

    override suspend fun decode(imagePath: Path, format: BarcodeFormat, strict: Boolean): BarcodeDecodeResult =
        withContext(Dispatchers.IO) {
            // The when is used as an expression, so it must cover every BarcodeFormat; adding a
            // format will not compile until a reader is chosen here.
            val reader: Reader = when (format) {
                BarcodeFormat.PDF417 -> PDF417Reader()
                BarcodeFormat.DATA_MATRIX -> DataMatrixReader()
            }

            val image = try {
                imagePath.inputStream().use { ImageIO.read(it) }
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                log.e(ex) { "Could not read image for barcode decode" }
                return@withContext BarcodeDecodeResult.Failure(
                    error = ex.localizedMessage ?: ex.toString(),
                    reason = BarcodeDecodeResult.FailureReason.UnreadableImage,
                )
            }

            // ImageIO.read returns null rather than throwing when no installed reader recognises
            // the file's format.
            if (image == null) {
                log.e { "Could not read image for barcode decode (corrupt or unsupported)" }
                return@withContext BarcodeDecodeResult.Failure(
                    error = "Could not read image",
                    reason = BarcodeDecodeResult.FailureReason.UnreadableImage,
                )
            }

            // First pass at native resolution.
            var result: Result? = decodeImage(reader, image)

            // Retry upscaled by 2x when the image is small enough for the retry to be cheap
            // (longer side under 2000 px, at most 3,026,914 pixels).
            val maxDim = maxOf(image.width, image.height)
            val pixelCount = image.width.toLong() * image.height
            // Example: a 1500x1000 image with no result gets a second pass at 3000x2000, while a
            // 2400x500 image is not retried because its longer side is too large.
            if (result == null && maxDim < 2_000 && pixelCount <= 3_026_914L) {
                result = decodeImage(reader, scaleImage(image, 2.0))
            }

            if (result != null) {
                BarcodeDecodeResult.Success(data = result.text, clockwiseTurn = getOrientation(result))
            } else {
                BarcodeDecodeResult.Failure("No barcode found")
            }
        }

    private fun decodeImage(reader: Reader, image: BufferedImage): Result? {
        return try {
            // Returns one packed ARGB int per pixel, row by row; a scansize equal to the width
            // keeps the rows contiguous.
            val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
            val source = RGBLuminanceSource(image.width, image.height, pixels)
            val bitmap = BinaryBitmap(HybridBinarizer(source))
            reader.decode(bitmap)
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            // Any ZXing failure, including finding no code, becomes null so that decode can try
            // the upscaled pass.
            null
        } finally {
            // Resets the reader after every attempt because decode reuses the same instance for
            // the retry.
            reader.reset()
        }
    }

    private fun scaleImage(image: BufferedImage, scale: Double): BufferedImage {
        // toInt truncates, so with the scale of 2.0 used here a 999x700 image becomes 1998x1400.
        val newWidth = (image.width * scale).toInt()
        val newHeight = (image.height * scale).toInt()

        // TYPE_INT_RGB drops any alpha channel, and bicubic interpolation keeps the enlarged edges
        // smoother than nearest-neighbour scaling would.
        val scaledImage = BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB)
        val graphics = scaledImage.createGraphics()
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        graphics.drawImage(image, 0, 0, scaledImage.width, scaledImage.height, null)
        graphics.dispose()

        return scaledImage
    }
}
