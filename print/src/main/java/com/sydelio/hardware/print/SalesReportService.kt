package com.sydelio.hardware.print

import com.sydelio.core.model.TicketStatus
import com.sydelio.domain.AccountRepository
import com.sydelio.domain.JobRepository
import com.sydelio.domain.SiteRepository
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus

/**
 * Generates the commercial sales report for an account.
 *
 * Loads the account and contract, pulls the period's tickets, keeps the paid
 * and closed ones, and packages them into a [CommercialReport] for rendering.
 */
@Inject
class SalesReportService(
    private val ticketRepository: JobRepository,
    private val siteRepository: SiteRepository,
    private val accountRepository: AccountRepository,
) {
    /** Builds the report for [accountId] with [siteId] covering the
     *  [fromDate]..[toDate] period (inclusive). Returns null if the
     *  account or contract cannot be resolved. */
    suspend fun buildReport(
        accountId: Uuid,
        siteId: Uuid,
        fromDate: LocalDate,
        toDate: LocalDate,
        style: CommercialReportStyle,
    ): CommercialReport? {
        // A failed lookup counts the same as a missing account. Either one returns null before any
        // tickets are queried.
        val account = accountRepository.find(accountId).getOrNull() ?: return null
        val contract = siteRepository.findContract(siteId) ?: return null

        // `toDate` is an inclusive calendar day; probe up to the start of the next day.
        val fromInstant = fromDate.atStartOfDayIn(TimeZone.currentSystemDefault())
        // Both bounds use the system default time zone. A toDate on the last day of a month rolls
        // over to the first of the next month.
        val toInstant = toDate.plus(1, DateTimeUnit.DAY)
            .atStartOfDayIn(TimeZone.currentSystemDefault())

        // Only PAID and CLOSED tickets are kept, whatever else the repository returns.
        val tickets = ticketRepository
            .findSettledBetween(siteId, fromInstant, toInstant)
            .filter { it.status in settledStatuses }

        // This passes the calendar dates as given, not the computed instants.
        return CommercialReport(account, contract, tickets, fromDate, toDate, style)
    }

    private companion object {
        /** Only paid or closed tickets count as sold. */
        private val settledStatuses = setOf(TicketStatus.PAID, TicketStatus.CLOSED)
    }
}
