package com.sydelio.hardware.print

import androidx.compose.ui.graphics.toPixelMap
import com.sydelio.hardware.print.model.PageConfig
import com.sydelio.hardware.print.model.PrintJob
import com.sydelio.hardware.print.model.PrintResult
import com.sydelio.hardware.print.model.printableHeightPx
import com.sydelio.hardware.print.model.printableWidthPx
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.awt.print.PageFormat
import java.awt.print.Printable
import java.awt.print.PrinterJob
import javax.print.attribute.standard.PrinterResolution
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope

/**
 * Prints a [PrintJob] through the OS print dialog and
 * `java.awt.print`. Every page is rendered into an
 * `ImageBitmap`, copied into an ARGB `BufferedImage`, and
 * drawn by a [Printable].
 *
 * **Pagination:**
 *  The [Printable] returns `Printable.NO_SUCH_PAGE` (1) when
 *  the requested page index runs off the end.
 */
internal class SystemPrintTask(
    private val job: PrintJob,
    private val service: DesktopPrintService,
) : suspend (CoroutineScope) -> PrintResult {
    /**
     * Returns Cancelled only when the dialog is dismissed. Every other completed path reports
     * Success, including an empty document.
     */
    override suspend fun invoke(scope: CoroutineScope): PrintResult {
        if (job.elements.isEmpty()) {
            service.logger.d { "Empty document on System driver — nothing to print, skipping" }
            return PrintResult.Success
        }

        // Resolve the page config + title from the document
        // variant; other jobs fall back to defaults.
        val pageConfig = (job as? PrintJob.Document)?.pageConfig ?: PageConfig()
        val title = (job as? PrintJob.Document)?.title ?: "Print"
        val printerJob = PrinterJob.getPrinterJob()
        printerJob.setJobName(title)

        // Build the OS-level page format from our config.
        // `java.awt.print.Paper` works in points (1/72 in), so
        // we convert mm → pt.
        val pageFormat = printerJob.defaultPage()
        val paper = pageFormat.paper
        // There are 25.4 mm and 72 pt per inch, so an 80 mm roll is about 226.8 pt wide.
        val mmToPt = 72.0 / 25.4
        paper.setSize(
            pageConfig.widthMm * mmToPt,
            pageConfig.heightMm * mmToPt,
        )
        // The origin sits at the left and top margins. Width and height are what remains after
        // both opposing margins.
        paper.setImageableArea(
            pageConfig.marginLeftMm * mmToPt,
            pageConfig.marginTopMm * mmToPt,
            (pageConfig.widthMm - pageConfig.marginLeftMm - pageConfig.marginRightMm) * mmToPt,
            (pageConfig.heightMm - pageConfig.marginTopMm - pageConfig.marginBottomMm) * mmToPt,
        )
        // getPaper hands back a copy, so the edits only take effect once the paper is set back.
        pageFormat.paper = paper

        // The OS dialog, shown on the AWT event thread. Blocks
        // until the user confirms / cancels.
        var confirmed = false
        // invokeAndWait blocks this coroutine's thread until the dialog closes. It throws if
        // called from the event thread itself.
        SwingUtilities.invokeAndWait {
            confirmed = printerJob.printDialog()
        }
        if (!confirmed) return PrintResult.Cancelled

        // Render every page to a bitmap once, up front.
        // Use the printer's reported resolution if we can
        // ask; fall back to 150 DPI.
        val printerService = printerJob.printService
        val res = printerService?.getDefaultAttributeValue(PrinterResolution::class.java)
            as? PrinterResolution
        // Index 0 is the cross-feed resolution. A missing service or attribute gives 150.
        val dpi = res?.getResolution(PrinterResolution.DPI)?.get(0) ?: 150
        val pagePxWidth = printableWidthPx(pageConfig, dpi)
        val pagePxHeight = printableHeightPx(pageConfig, dpi)

        // Paginate.
        val pages = DocumentPaginator.paginate(
            elements = job.elements,
            pageWidthPx = pagePxWidth,
            pageHeightPx = pagePxHeight,
            dpi = dpi,
        )

        // A page that fails to render is dropped, so later pages move up one index.
        val images = pages.mapNotNull { ops ->
            val ib = PrintElementRenderer.renderToBitmap(
                ops,
                pagePxWidth,
                dpi,
                true,
            ) ?: return@mapNotNull null
            // Copy the rendered pixels into an ARGB
            // BufferedImage that Java2D can draw.
            val w = ib.width
            val h = ib.height
            val buf = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            val pixelMap = ib.toPixelMap()
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val c = pixelMap[x, y]
                    // Channels scale from 0..1 to 0..255 and truncate, so 0.5 becomes 127.
                    val r = (c.red * 255f).toInt()
                    val g = (c.green * 255f).toInt()
                    val b = (c.blue * 255f).toInt()
                    val a = (c.alpha * 255f).toInt()
                    buf.setRGB(x, y, (a shl 24) or (r shl 16) or (g shl 8) or b)
                }
            }
            buf
        }

        // If every page failed to render, this still reports Success without starting the job.
        if (images.isEmpty()) return PrintResult.Success

        // The bitmap was rendered at `dpi` — Java2D expects
        // points (1/72 in). Scale to match.
        val scaleToPoints = 72.0 / dpi

        // A Printable that returns the page image for the
        // requested index, or NO_SUCH_PAGE if past the end.
        val printable = Printable { graphics: Graphics, format: PageFormat, pageIndex: Int ->
            if (pageIndex >= images.size) return@Printable Printable.NO_SUCH_PAGE
            // Java2D may call this more than once per index, which is why the images are rendered
            // up front. Translating before scaling keeps the margin offset in points.
            val g2d = graphics as Graphics2D
            g2d.translate(format.imageableX, format.imageableY)
            // At 203 dpi the factor is 72/203 ≈ 0.355, so a 567 px wide image spans about 201 pt.
            g2d.scale(scaleToPoints, scaleToPoints)
            val img = images[pageIndex]
            g2d.drawImage(img, 0, 0, null)
            Printable.PAGE_EXISTS
        }
        printerJob.setPrintable(printable, pageFormat)
        // Blocks until the job is handed to the print system. A PrinterException propagates to the
        // caller.
        printerJob.print()
        return PrintResult.Success
    }
}
