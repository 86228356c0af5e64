package com.sydelio.core.model

import com.sydelio.core.common.value.Money
import com.sydelio.core.common.value.Price
import com.sydelio.core.common.value.Weight
import com.sydelio.core.model.weight.PricingUnit
import java.util.Currency
import kotlin.time.Instant
import kotlin.uuid.Uuid

data class Address(
    val address1: String? = null,
    val address2: String? = null,
    val city: String? = null,
    val state: String? = null,
    val postalCode: String? = null,
) {
    /** "City, ST 12345", or null when none of them is known. */
    fun address3(): String? {
        // Blank parts are dropped so no stray comma appears: city "Springfield" with a blank state
        // gives "Springfield".
        val cityState = listOfNotNull(city, state).filter { it.isNotBlank() }.joinToString(", ")
        // A postal code alone gives "62701"; with nothing known the result is null, not an empty
        // string.
        return listOf(cityState, postalCode.orEmpty()).filter { it.isNotBlank() }.joinToString(" ").ifBlank { null }
    }
}

/**
 * Accounts price in US dollars unless a currency is given.
 */
data class Account(
    val name: String,
    val address: Address = Address(),
    val phoneNumber: String? = null,
    val currency: Currency = Currency.getInstance("USD"),
)

/** A site's contract with the account, named on commercial reports. */
data class Contract(val number: String, val name: String)

data class Location(val name: String, val address: Address = Address(), val phone: String? = null)

data class User(val name: String, val license: String?)

enum class DocumentType { RECEIPT, LABEL, REPORT }

enum class ItemType { COMMODITY, ROUNDING_ADJUSTMENT }

enum class TicketStatus { OPEN, PAID, CLOSED }

data class Item(
    val id: ItemId,
    val displayId: String,
    val type: ItemType = ItemType.COMMODITY,
    val sellerId: UserId,
    val createdAt: Instant,
    val commodityId: CommodityId? = null,
    val commodity: String? = null,
    /** The commodity's name on reports; the line with the highest [rank] names a group. */
    val name: String? = commodity,
    val description: String? = commodity,
    val rank: Int = 0,
    val grossWeight: Weight = Weight.ZERO,
    val tareWeight: Weight = Weight.ZERO,
    val netWeight: Weight = grossWeight - tareWeight,
    val deduction: Weight? = null,
    /** Contamination in percent. */
    val contamination: Int? = null,
    val charge: Money? = null,
    val unitPrice: Price = Price.zero(),
    val amount: Money = Money.ZERO,
    val pricingUnit: PricingUnit? = null,
)

/** A lot (package) of material, labelled for the yard. */
data class Lot(
    val id: String,
    val packageId: PackageId,
    val commodity: String?,
    val date: Instant,
    val grossWeight: Weight,
    val tareWeight: Weight,
    val netWeight: Weight,
)

data class Payment(val method: String, val amount: Money)

/** A customer or driver named on a ticket. */
data class Person(val name: String?, val id: String? = null, val address: Address = Address())

data class Vehicle(val plate: String?)

data class Ticket(
    val id: Uuid,
    val number: Long?,
    val time: Instant,
    val locationId: Uuid,
    val status: TicketStatus = TicketStatus.OPEN,
    val currency: Currency = Currency.getInstance("USD"),
    val customer: Person? = null,
    val driver: Person? = null,
    val vehicle: Vehicle? = null,
    val items: List<Item> = emptyList(),
)

object TicketUtils {
    /**
     * Null when the ticket has not been numbered yet.
     */
    fun ticketNumber(ticket: Ticket): String? = ticket.number?.toString()

    /** The sum of the ticket's item amounts, rounding adjustments included. */
    fun total(ticket: Ticket): Money = ticket.items.fold(Money.ZERO) { sum, item -> sum + item.amount }
}
