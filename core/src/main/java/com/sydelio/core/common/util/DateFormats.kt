/*
 * Formats an `Instant` in the system's default time zone as month/day/year, with a 12-hour clock
 * time in the longer form that reuses the date form.
 */
package com.sydelio.core.common.util

import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** The local date, e.g. "03/07/2026". */
fun Instant.formatDate(): String {
    // Month ordinals start at 0, so March, ordinal 2, prints as 03.
    val date = toLocalDateTime(TimeZone.currentSystemDefault()).date
    return "%02d/%02d/%04d".format(date.month.ordinal + 1, date.day, date.year)
}

/** The local date and time, e.g. "03/07/2026 2:05 PM". */
fun Instant.formatDateTime(): String {
    val time = toLocalDateTime(TimeZone.currentSystemDefault())
    // Maps 0..23 to 12-hour clock hours: 0 gives 12, 12 gives 12, and 13 gives (13+11)%12+1 = 1.
    val hour = (time.hour + 11) % 12 + 1
    return "${formatDate()} $hour:%02d ${if (time.hour < 12) "AM" else "PM"}".format(time.minute)
}
