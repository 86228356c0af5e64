package com.sydelio.domain

import com.sydelio.core.model.Account
import com.sydelio.core.model.Contract
import com.sydelio.core.model.Location
import com.sydelio.core.model.Payment
import com.sydelio.core.model.Ticket
import com.sydelio.core.model.User
import kotlin.time.Instant
import kotlin.uuid.Uuid

// The program's data layer implements these and hands them in.

interface JobRepository {
    /**
     * Unlike the other lookups, this returns a ticket rather than null.
     */
    suspend fun find(ticketId: Uuid): Ticket

    /** The site's tickets settled in [from, to). */
    suspend fun findSettledBetween(siteId: Uuid, from: Instant, to: Instant): List<Ticket>
}

interface ItemRepository {
    /** The payments made on the ticket. */
    suspend fun findByTicket(ticketId: Uuid): List<Payment>
}

interface UserRepository {
    suspend fun find(userId: Uuid): User?
}

interface LocationRepository {
    suspend fun find(locationId: Uuid): Location?
}

interface SiteRepository {
    suspend fun findContract(siteId: Uuid): Contract?
}

interface AccountRepository {
    /**
     * Failures come back inside the Result, not as null.
     */
    suspend fun find(accountId: Uuid): Result<Account>
}
