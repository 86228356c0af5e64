package com.sydelio.hardware.barcode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps each collector in a DecodingCollector, so parsing happens lazily and again for each
 * separate collection.
 */
class ParsingFlow(private val upstream: Flow<RawBarcode>) : Flow<ParseResult> {
    override suspend fun collect(collector: FlowCollector<ParseResult>) = upstream.collect(DecodingCollector(collector))
}
