package com.sydelio.hardware.print

import com.sydelio.hardware.print.model.PrintElement

/** Splits a document's elements into pages by their rendered heights. */
object DocumentPaginator {
    /**
     * Pages of [elements] at [dpi]: a new page starts at a [PrintElement.PageBreakElement] or when the
     * next element does not fit in [pageHeightPx]; a table that does not fit is split by rows (at least one row a
     * page, each part with the same headers), any other element taller than a page gets a page of its own.
     */
    fun paginate(
        elements: List<PrintElement>,
        pageWidthPx: Int,
        pageHeightPx: Int,
        dpi: Int,
    ): List<List<PrintElement>> {
        fun measure(parts: List<PrintElement>) = PrintElementRenderer.measureElements(parts, pageWidthPx, dpi, document = true)
        val heights = measure(elements)
        val pages = mutableListOf<List<PrintElement>>()
        var page = mutableListOf<PrintElement>()
        var used = 0
        for ((first, firstHeight) in elements.zip(heights)) {
            var element = first
            var height = firstHeight
            // A table is split only while it overflows the current page and still has more than
            // one row. A single-row table falls through and is placed whole.
            while (element is PrintElement.ColumnsElement && used + height > pageHeightPx && element.rows.size > 1) {
                val table = element
                // These are the heights of the first 1..n-1 rows, each part keeping the headers,
                // so every part is measured as it will print.
                val prefixes = measure((1 until table.rows.size).map { table.copy(rows = table.rows.take(it)) })
                // On an empty page at least one row is placed even if it overflows, so the loop
                // always advances. On a non-empty page where nothing fits, the page closes and the
                // table is retried on a fresh one.
                val fits = prefixes.count { used + it <= pageHeightPx }.coerceAtLeast(if (page.isEmpty()) 1 else 0)
                if (fits > 0) page += table.copy(rows = table.rows.take(fits))
                pages += page
                page = mutableListOf()
                used = 0
                element = table.copy(rows = table.rows.drop(fits))
                height = measure(listOf(element)).single()
            }
            // A break or overflow closes only a non-empty page. An oversized element therefore
            // gets its own page, and repeated breaks add no blank pages.
            val breaks = element is PrintElement.PageBreakElement || used + height > pageHeightPx
            if (breaks && page.isNotEmpty()) {
                pages += page
                page = mutableListOf()
                used = 0
            }
            // Break elements are never placed on a page.
            if (element is PrintElement.PageBreakElement) continue
            page += element
            used += height
        }
        if (page.isNotEmpty()) pages += page
        return pages
    }
}
