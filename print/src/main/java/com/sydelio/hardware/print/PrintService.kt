/*
 * Collects a ticket, its location, the records from items.findByTicket, and one Weighmaster per
 * seller into a TicketReceiptDocument. buildPlan queries the repositories in turn and stops with
 * an error if the location or any seller's user is missing.
 */
package com.sydelio.hardware.print

import com.sydelio.domain.ItemRepository
import com.sydelio.domain.JobRepository
import com.sydelio.domain.LocationRepository
import com.sydelio.domain.UserRepository
import kotlin.uuid.Uuid

class PrintService(
    private val jobs: JobRepository,
    private val items: ItemRepository,
    private val users: UserRepository,
    private val locations: LocationRepository
) {
    suspend fun buildPlan(
        ticketId: Uuid,
        duplicate: Boolean,
        showTicketBarcode: Boolean,
        logo: ByteArray
    ): TicketReceiptDocument {
        val ticket = jobs.find(ticketId)
        val location = locations.find(ticket.locationId)
            ?: error("Location not found")
        val payments = items.findByTicket(ticketId)
        // One weighmaster entry per distinct user on the ticket's items
        val weighmasters = ticket.items.map { it.sellerId }.toSet().associateWith {
            // Each distinct sellerId is looked up once; the map stays keyed by the sellerId, and
            // one missing user aborts the whole plan.
            val user = users.find(it.value) ?: error("User $it not found")
            Weighmaster(user.name, user.license)
        }

        // Arguments are positional, so their order must match the document's constructor.
        return TicketReceiptDocument(
            ticket,
            payments,
            location,
            duplicate,
            weighmasters,
            showTicketBarcode,
            logo
        )
    }
}
