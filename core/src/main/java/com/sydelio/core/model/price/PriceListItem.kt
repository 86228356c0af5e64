package com.sydelio.core.model.price

import com.sydelio.core.common.value.Price
import com.sydelio.core.common.value.Weight
import com.sydelio.core.model.weight.PricingUnit
import kotlin.uuid.Uuid

/**
 * Each tier prices from its minWeight on; a tier with neither a fixed price nor a variable yields
 * no price.
 */
data class PriceListItem(
    val categoryId: Uuid,
    val name: String,
    val unit: PricingUnit,
    val tiers: List<PriceTier>,
)

/** The price from [minWeight] on: a [fixedPrice], or else the value of the price variable named [variable]. */
data class PriceTier(
    val minWeight: Weight? = null,
    val fixedPrice: Price? = null,
    val variable: String? = null,
)
