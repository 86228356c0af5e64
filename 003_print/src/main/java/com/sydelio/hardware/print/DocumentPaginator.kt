package com.sydelio.hardware.print

import com.sydelio.hardware.print.model.PrintElement

/** Splits a document's elements into pages by their rendered heights. */
object DocumentPaginator {
    /**
     * Pages of [elements] at [dpi]: a new page starts at a [PrintElement.PageBreakElement] or when the
     * next element does not fit in [pageHeightPx]; an element taller than a page gets a page of its own.
     */
    fun paginate(
        elements: List<PrintElement>,
        pageWidthPx: Int,
        pageHeightPx: Int,
        dpi: Int,
    ): List<List<PrintElement>> {
        val heights = PrintElementRenderer.measureElements(elements, pageWidthPx, dpi, document = true)
        val pages = mutableListOf<List<PrintElement>>()
        var page = mutableListOf<PrintElement>()
        var used = 0
        for ((element, height) in elements.zip(heights)) {
            val breaks = element is PrintElement.PageBreakElement || used + height > pageHeightPx
            if (breaks && page.isNotEmpty()) {
                pages += page
                page = mutableListOf()
                used = 0
            }
            if (element is PrintElement.PageBreakElement) continue
            page += element
            used += height
        }
        if (page.isNotEmpty()) pages += page
        return pages
    }
}
