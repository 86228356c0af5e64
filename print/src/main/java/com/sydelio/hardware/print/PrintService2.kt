package com.sydelio.hardware.print

import com.sydelio.domain.ItemRepository
import com.sydelio.domain.JobRepository
import com.sydelio.domain.LocationRepository
import com.sydelio.domain.UserRepository
import kotlin.uuid.Uuid

class PrintService2(
    private val jobs: JobRepository,
    private val items: ItemRepository,
    private val users: UserRepository,
    private val locations: LocationRepository
) {
    suspend fun buildPlan(
        ticketId: Uuid,
        printDate: Boolean,
        printVendor: Boolean,
        barcode: ByteArray
    ): TicketReceiptDocument {
        val ticket = jobs.find(ticketId)
        val ticketData = ticket
        val ticketStation = locations.find(ticketData.locationId)
            ?: error("Location not found")
        val itemList = items.findByTicket(ticketId)
        // One weighmaster entry per distinct user on the ticket's items
        val userMap = ticketData.items.map { it.sellerId }.toSet().associateWith {
            val user = users.find(it.value) ?: error("User $it not found")
            return@associateWith Weighmaster(user.name, user.license)
        }

        return TicketReceiptDocument(
            ticketData,
            itemList,
            ticketStation,
            printDate,
            userMap,
            printVendor,
            barcode
        )
    }
}
