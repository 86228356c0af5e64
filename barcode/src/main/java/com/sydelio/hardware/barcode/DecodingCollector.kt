/*
 * Converts each raw barcode into a ParseResult and forwards it to the downstream collector, one
 * result for each barcode. The numeric type code picks the path. Type 17 bytes go through the
 * license parser. Type 27 bytes are read as text and split into a kind prefix and an id. Any other
 * type becomes a failure. Bad input on these paths comes back as a ParseFailure value rather than
 * an exception.
 */
package com.sydelio.hardware.barcode

import co.touchlab.kermit.Logger

import com.sydelio.core.common.util.toBarcodeData
import com.sydelio.core.common.util.toUuidOrNull
import com.sydelio.core.model.ItemId
import com.sydelio.core.model.PackageId
import com.sydelio.core.model.TicketId

import kotlinx.coroutines.flow.FlowCollector

class DecodingCollector(private val downstream: FlowCollector<ParseResult>) :
    FlowCollector<RawBarcode> {
    /**
     * Parsing runs before the suspending downstream emit, so a slow consumer also holds back the
     * upstream barcode flow.
     */
    override suspend fun emit(value: RawBarcode) = downstream.emit(parseBarcode(value))

    private fun parseBarcode(barcode: RawBarcode): ParseResult {
        val logger = Logger.withTag("BarcodeDecoder")
        return when (barcode.barcodeType) {
            // PDF417
            17 -> {
                logger.d { "Got PDF417 barcode" }
                // A license parse failure passes its error text through unchanged.
                when (val result = parse(barcode.bytes.toBarcodeData())) {
                    is LicenseScanResult.Success -> ParseResult.Valid(result.license)
                    is LicenseScanResult.Failure -> ParseResult.ParseFailure(result.error)
                }
            }
            // DataMatrix, encoded as "<kind>:<uuid>"
            27 -> {
                val string = barcode.bytes.decodeToString()
                logger.i { "Got DataMatrix: $string" }
                // The limit of 2 keeps any later colons inside the id part. For example,
                // "item:<uuid>" gives the prefix "item" and the uuid text.
                val prefix = string.split(':', limit = 2).getOrNull(0)
                val id = string.split(':', limit = 2).getOrNull(1)?.toUuidOrNull()
                // A string with no colon has no second part, so id is null and the result is a
                // failure before the prefix is ever checked.
                if (id == null) {
                    ParseResult.ParseFailure("Unrecognized barcode")
                } else {
                    // The prefix must match exactly and is case-sensitive, so "Ticket:<uuid>" ends
                    // in the failure branch.
                    when (prefix) {
                        "ticket" -> ParseResult.Valid(TicketId(id))
                        "package" -> ParseResult.Valid(PackageId(id))
                        "item" -> ParseResult.Valid(ItemId(id))
                        else -> ParseResult.ParseFailure("Unrecognized barcode")
                    }
                }
            }
            else -> {
                logger.d { "Unrecognized barcode type" }
                ParseResult.ParseFailure("Unrecognized barcode")
            }
        }
    }
}
