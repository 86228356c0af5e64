package com.sydelio.domain.pricing

import com.sydelio.core.common.value.Price
import com.sydelio.core.common.value.PriceVariableValue
import com.sydelio.core.model.price.PriceTier

object PriceCalculator {
    /** The tier's fixed price, or the value of the price variable it names; null when that variable has no value. */
    fun priceFor(tier: PriceTier, variables: Map<String, PriceVariableValue>): Price? =
        tier.fixedPrice ?: tier.variable?.let { variables[it]?.value }
}
