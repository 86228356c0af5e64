/*
 * Rolls commodity items up into one line per commodity and pricing unit, and formats text for the
 * report. buildCommodityLines keeps only commodity-type items and groups them by commodity id and
 * unit. For each group it sums weight and amount and takes the name from the highest-ranked item.
 * It then sorts the lines by name, ignoring case, with null names last. sumWeightByUnit totals
 * those lines per unit, and the other helpers map styles and units to fixed labels.
 */
package com.sydelio.hardware.print

import com.sydelio.core.common.value.Money
import com.sydelio.core.common.value.Weight
import com.sydelio.core.common.value.WeightFormatter
import com.sydelio.core.model.Item
import com.sydelio.core.model.ItemType
import com.sydelio.core.model.weight.UnitOfMeasure

/** Builds the report's commodity lines by rolling items up by commodity + unit. */
internal fun buildCommodityLines(items: List<Item>): List<CommodityLine> =
    items
        .filter { it.type == ItemType.COMMODITY }
        .groupBy { it.commodityId to it.pricingUnit?.unitOfMeasure }
        .map { (key, group) ->
            CommodityLine(
                commodityId = key.first,
                name = group.maxBy { it.rank }.name,
                unit = key.second,
                netWeight = group.fold(Weight.ZERO) { acc, item -> acc + item.netWeight },
                amount = group.fold(Money.ZERO) { acc, item -> acc + item.amount },
            )
        }
        .sortedWith(compareBy(nullsLast()) { it.name?.lowercase() })

/**
 * Lines with a null unit are dropped, so their weight is in no total; results follow the units'
 * enum declaration order.
 */
internal fun sumWeightByUnit(lines: List<CommodityLine>): List<Pair<UnitOfMeasure, Weight>> =
    lines
        .filter { it.unit != null }
        .groupBy { it.unit!! }
        .map { (unit, group) -> unit to group.fold(Weight.ZERO) { acc, line -> acc + line.netWeight } }
        .sortedBy { it.first.ordinal }

internal fun styleTitle(style: CommercialReportStyle): String =
    when (style) {
        CommercialReportStyle.ByCommodity -> "Sales Summary by Commodity"
        CommercialReportStyle.ByTicket -> "Sales Detail by Ticket"
    }

internal fun unitNote(measure: UnitOfMeasure): String =
    when (measure) {
        UnitOfMeasure.POUND, UnitOfMeasure.KILOGRAM -> "net weight"
        UnitOfMeasure.COUNT -> "count"
    }

/** Renders a weight with its unit abbreviation for the report. */
internal fun weightText(
    weight: Weight,
    unit: UnitOfMeasure?,
): String {
    val number = WeightFormatter.format(weight)
    // With no unit, only the formatted number is shown.
    return if (unit != null) "$number ${unit.abbreviation}" else number
}
