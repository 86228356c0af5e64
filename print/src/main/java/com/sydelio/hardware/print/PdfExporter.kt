/*
 * Exports print elements to a PDF by splitting them into pages that fit the default PageConfig's
 * printable area. Each page is rasterised to a bitmap and placed as a lossless image on a page of
 * the full configured size. Pagination and rendering run in the caller's context. Pages that fail
 * to render are dropped.
 */
package com.sydelio.hardware.print

import androidx.compose.ui.graphics.toAwtImage
import com.sydelio.hardware.print.model.PageConfig
import com.sydelio.hardware.print.model.PrintElement
import com.sydelio.hardware.print.model.dotsToPoints
import com.sydelio.hardware.print.model.heightPoints
import com.sydelio.hardware.print.model.leftMarginPoints
import com.sydelio.hardware.print.model.printableHeightPx
import com.sydelio.hardware.print.model.printableWidthPx
import com.sydelio.hardware.print.model.topMarginPoints
import com.sydelio.hardware.print.model.widthPoints
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory

/**
 * Renders the document onto PDF pages at 300 DPI, one page image per PDF page, and saves it to [path].
 * Runs PDFBox on the IO dispatcher.
 */
class PdfExporter : DocumentWriter {
  override suspend fun write(title: String, elements: List<PrintElement>, path: Path) {
    val dpi = 300
    val config = PageConfig()
    val widthPx = printableWidthPx(config, dpi)
    // Paginating and rendering use the same width, so each bitmap matches the printable width; a
    // null render removes that page.
    val pages = DocumentPaginator.paginate(elements, widthPx, printableHeightPx(config, dpi), dpi)
      .mapNotNull { PrintElementRenderer.renderToBitmap(it, widthPx, dpi, true) }
    // If no page rendered, the method returns without creating or overwriting a file at path.
    if (pages.isEmpty()) return

    withContext(Dispatchers.IO) {
      val document = PDDocument()
      try {
        for (pageImage in pages) {
          val awt = pageImage.toAwtImage()
          val imageWidthPt = dotsToPoints(awt.width, dpi)
          val imageHeightPt = dotsToPoints(awt.height, dpi)
          val page =
            PDPage(
              PDRectangle(config.widthPoints(), config.heightPoints())
            )
          document.addPage(page)
          val image = LosslessFactory.createFromImage(document, awt)
          // PDF coordinates start at the bottom-left. Subtracting the top margin and the image
          // height from the page height puts the image's top edge at the top margin.
          PDPageContentStream(document, page).use { contents ->
            contents.drawImage(
              image,
              config.leftMarginPoints(),
              config.heightPoints() - config.topMarginPoints() - imageHeightPt,
              imageWidthPt,
              imageHeightPt,
            )
          }
        }
        document.save(File(path.toString()))
      } finally {
        // Closing in finally releases the document's resources even if image creation or saving
        // throws.
        document.close()
      }
    }
  }
}
