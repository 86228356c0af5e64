package com.sydelio.hardware.print

import com.sydelio.core.common.value.Money
import com.sydelio.core.common.value.Price
import com.sydelio.core.common.value.Weight
import com.sydelio.core.model.Account
import com.sydelio.core.model.CommodityId
import com.sydelio.core.model.Item
import com.sydelio.core.model.ItemId
import com.sydelio.core.model.ItemType
import com.sydelio.core.model.Ticket
import com.sydelio.core.model.TicketStatus
import com.sydelio.core.model.UserId
import com.sydelio.core.model.weight.PricingUnit
import com.sydelio.core.model.weight.UnitOfMeasure
import com.sydelio.hardware.print.model.PrintElement
import java.math.BigDecimal
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Every item has this seller, the only user the fake repository resolves in the receipt test.
 */
val seller = UserId(Uuid.random())
val account = Account("Acme Metals")

/**
 * Gross is net + 100 and tare 100, so net weight equals net; unit price is always 0.50 whatever
 * the amount. The commodity id comes from the name's hash, so same-named items share it.
 */
fun item(commodity: String, net: Int, amount: String, unit: UnitOfMeasure = UnitOfMeasure.POUND, type: ItemType = ItemType.COMMODITY) = Item(
    id = ItemId(Uuid.random()), displayId = "I-$net", type = type, sellerId = seller, createdAt = Instant.fromEpochSeconds(1_760_000_000),
    commodityId = CommodityId(Uuid.fromLongs(commodity.hashCode().toLong(), 0)), commodity = commodity, grossWeight = Weight(BigDecimal(net + 100)), tareWeight = Weight(BigDecimal(100)),
    unitPrice = Price(BigDecimal("0.50")), amount = Money(BigDecimal(amount)), pricingUnit = PricingUnit(unit),
)

/**
 * Each call draws fresh random ids.
 */
fun ticket(number: Long, status: TicketStatus, vararg items: Item) =
    Ticket(Uuid.random(), number, Instant.fromEpochSeconds(1_760_000_000), Uuid.random(), status, items = items.toList())

/** Every text the elements print, in order. */
fun texts(elements: List<PrintElement>): List<String> = elements.flatMap { element ->
    when (element) {
        is PrintElement.TextElement -> listOf(element.content)
        is PrintElement.TextRowElement -> listOf(element.left, element.right)
        is PrintElement.ColumnsElement -> element.headers.orEmpty() + element.rows.flatten()
        is PrintElement.BlocksElement -> element.blocks.flatten().map { it.content }
        is PrintElement.DataMatrixElement -> listOf(element.data)
        else -> emptyList()
    }
}
