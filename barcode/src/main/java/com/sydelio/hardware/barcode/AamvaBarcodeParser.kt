/*
 * Reads license barcode text, whose header gives a version and an entry table, each entry pointing
 * at a subfile of lines that begin with a three-letter element ID. Known IDs are collected into
 * locals, and missing names and country are filled from fallback elements. Dates are then parsed
 * in an order chosen from the version and country. Any exception, from a malformed header or a
 * missing required field, is caught and returned as LicenseScanResult.Failure.
 */
package com.sydelio.hardware.barcode

import co.touchlab.kermit.Logger
import com.sydelio.core.model.DriversLicense
import kotlinx.datetime.LocalDate

fun parse(s: String): LicenseScanResult {
    return try {
        if (!s.startsWith('@')) throw BarcodeException("DL encoding must start with '@'")

        var dcs: String? = null
        var dab: String? = null
        var dac: String? = null
        var dad: String? = null
        var dct: String? = null
        var daa: String? = null
        var dbd: String? = null
        var dba: String? = null
        var dbb: String? = null
        var dbc: String? = null
        var day: String? = null
        var dau: String? = null
        var dag: String? = null
        var dah: String? = null
        var dai: String? = null
        var daj: String? = null
        var dak: String? = null
        var daq: String? = null
        var dcg: String? = null

        // Offset 15 holds the two-digit version number
        val version = s.substring(15..16).toInt()
        // From version 2 on, two more header characters come before the entry count.
        var fileOffset = 17
        if (version >= 2) fileOffset += 2 // offset of the entry count
        val numberOfEntries = s.substring(fileOffset..fileOffset + 1).toInt()
        for (entryIndex in 0 until numberOfEntries) {
            // For version 1 the first entry starts at 19, with type at 19..20, offset at 21..24
            // and length at 25..28, and the next entry starts at 29.
            fileOffset += 2 // offset of this entry's subfile type

            val type = s.substring(fileOffset .. fileOffset + 1)
            // offset and length are absolute positions in s, not relative to the entry, and a
            // non-numeric field throws NumberFormatException, which the catch below handles.
            val offset = s.substring(fileOffset + 2..fileOffset + 5).toInt()
            val length = s.substring(fileOffset + 6..fileOffset + 9).toInt()

            // type is repeated at data start
            val offsetType = s.substring(offset .. offset + 1)
            if (type != offsetType)
                throw BarcodeException("subfile types did not match \"$type\", \"$offsetType\"")

            // data immediately follows type at offset
            val data = s.substring(offset + 2 until offset + length)
            for (dataLine in data.split("\n")) {
                val value = dataLine.drop(3).trim()
                // A line shorter than three characters just yields an empty value, and such lines
                // are skipped along with ones that have nothing after the ID. trim also strips a
                // trailing carriage return.
                if (dataLine.length < 3 || value.isEmpty()) continue
                // Unknown IDs are ignored, and a repeated ID, even in a later subfile, overwrites
                // the earlier value.
                when (dataLine.substring(0 .. 2)) {
                    "DCS" -> dcs = value
                    "DAB" -> dab = value
                    "DAC" -> dac = value
                    "DAD" -> dad = value
                    "DCT" -> dct = value
                    "DAA" -> daa = value
                    "DBD" -> dbd = value
                    "DBA" -> dba = value
                    "DBB" -> dbb = value
                    "DBC" -> dbc = value
                    "DAY" -> day = value
                    "DAU" -> dau = value
                    "DAG" -> dag = value
                    "DAH" -> dah = value
                    "DAI" -> dai = value
                    "DAJ" -> daj = value
                    "DAK" -> dak = value
                    "DAQ" -> daq = value
                    "DCG" -> dcg = value
                }
            }

            fileOffset += 8 // together with the step above, each entry spans 10 characters
        }
        dcs = dcs ?: dab

        // dct runs before daa, so its comma parts win for dac and dad. For example, "JOHN,PAUL, Q"
        // gives dac JOHN and dad "PAUL Q" when both were missing.
        if (dct != null) {
            val names = dct.split(",")
            dac = dac ?: names.first().trim()
            dad = dad ?: joinNameParts(names.drop(1))
        }
        // daa is read as last, first, middle, so "DOE,JOHN,PAUL" fills dcs DOE, dac JOHN and dad
        // PAUL, each only if still null.
        if (daa != null) {
            val names = daa.split(",")
            dcs = dcs ?: names.first().trim()
            dac = dac ?: names.getOrNull(1)?.trim()
            dad = dad ?: joinNameParts(names.drop(2))
        }

        // Country is guessed only when dcg is absent, and an unknown daj leaves it null, which
        // fails the required country check below.
        if (dcg == null) {
            dcg = when (daj) {
                in usStateCodes -> "USA" // guess from the known state codes
                in canadianProvinceCodes -> "CAN"
                else -> null
            }
        }

        // older versions and non-US licenses are read year first
        val yearFirst = version < 2 || dcg != "USA"
        // A null date yields null, as does any value parseDate rejects, and both make the required
        // date checks throw.
        fun dateIfPresent(date: String?): LocalDate? = parseDate(date ?: return null, yearFirst)

        // A required field that is null or empty throws a BarcodeException naming it, which
        // becomes the failure message. The optional fields pass through possibly null, and a
        // middle name of NONE becomes empty.
        val license = DriversLicense(
            lastName = dcs?.takeIf { it.isNotEmpty() } ?: throw BarcodeException("family name"),
            firstName = dac?.takeIf { it.isNotEmpty() } ?: throw BarcodeException("first name"),
            middleName = dad?.takeIf { it != "NONE" } ?: "",
            issuedAt = dateIfPresent(dbd) ?: throw BarcodeException("issue date"),
            expiresAt = dateIfPresent(dba) ?: throw BarcodeException("expiration date"),
            birthDate = dateIfPresent(dbb) ?: throw BarcodeException("date of birth"),
            address = dag?.takeIf { it.isNotEmpty() } ?: throw BarcodeException("address"),
            city = dai?.takeIf { it.isNotEmpty() } ?: throw BarcodeException("city"),
            state = daj?.takeIf { it.isNotEmpty() } ?: throw BarcodeException("state"),
            postalCode = dak?.takeIf { it.isNotEmpty() } ?: throw BarcodeException("postal code"),
            number = daq?.takeIf { it.isNotEmpty() } ?: throw BarcodeException("id number"),
            country = dcg?.takeIf { it.isNotEmpty() } ?: throw BarcodeException("country"),
            sex = dbc,
            eyeColor = day,
            height = dau,
            address2 = dah
        )

        LicenseScanResult.Success(license)
    } catch (error: Exception) {
        Logger.withTag("parseAamvaBarcode").e(error) { "Failed to parse license barcode (${error.message})" }
        // Only a BarcodeException's message reaches the caller, and index or number errors get the
        // generic text.
        LicenseScanResult.Failure((error as? BarcodeException)?.message ?: "unreadable license barcode")
    }
}

private val usStateCodes = setOf("AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC", "FL", "GA", "HI", "ID", "IL",
    "IN", "IA", "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH", "NJ", "NM",
    "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT", "VT", "VA", "WA", "WV", "WI",
    "WY", "AS", "GU", "MP", "PR", "VI")
private val canadianProvinceCodes = setOf("AB", "BC", "MB", "NB", "NL", "NF", "NS", "NT", "NU", "ON", "PE", "QC", "PQ",
    "SK", "YT")

// trims the parts, drops empty ones and joins the rest with spaces
private fun joinNameParts(parts: List<String>) =
    parts.map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")

/**
 * Tries the preferred order first and falls back to the other. For example, "01312024" with
 * yearFirst fails as year 0131 and month 20, then reads as 2024-01-31.
 */
private fun parseDate(date: String, yearFirst: Boolean) : LocalDate? {
    if (date.length != 8) return null

    val yyyyMMdd = buildDate(date.substring(0..3), date.substring(4..5), date.substring(6..7))
    val MMddyyyy = buildDate(date.substring(4..7), date.substring(0..1), date.substring(2..3))
    return if (yearFirst) yyyyMMdd ?: MMddyyyy
    else MMddyyyy ?: yyyyMMdd
}

private fun buildDate(yyyy: String, MM: String, dd: String): LocalDate? {
    val year = yyyy.toIntOrNull() ?: return null
    val month = MM.toIntOrNull() ?: return null
    val day = dd.toIntOrNull() ?: return null
    // LocalDate throws on an out-of-range month or day, which becomes null here.
    return runCatching { LocalDate(year, month, day) }.getOrNull()
}
