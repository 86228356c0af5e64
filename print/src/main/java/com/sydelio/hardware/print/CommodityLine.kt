package com.sydelio.hardware.print

import com.sydelio.core.common.value.Money
import com.sydelio.core.common.value.Weight
import com.sydelio.core.model.CommodityId
import com.sydelio.core.model.weight.UnitOfMeasure

/**
 * One line per commodity + unit: the item rows rolled up. The same commodity can
 * appear in more than one unit, so they are grouped per unit and never summed
 * across units; use [sumWeightByUnit] for a per-unit total.
 */
internal data class CommodityLine(
    val commodityId: CommodityId?,
    val name: String?,
    val unit: UnitOfMeasure?,
    val netWeight: Weight,
    val amount: Money,
)
