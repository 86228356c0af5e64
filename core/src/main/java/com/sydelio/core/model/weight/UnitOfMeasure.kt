package com.sydelio.core.model.weight

/**
 * The abbreviation is what PricingUnit uses unless it is given its own.
 */
enum class UnitOfMeasure(val abbreviation: String) {
    POUND("lb"),
    KILOGRAM("kg"),
    COUNT("ea"),
}

/** The unit an item is priced in, e.g. per net ton while weighed in pounds. */
data class PricingUnit(val unitOfMeasure: UnitOfMeasure, val abbreviation: String = unitOfMeasure.abbreviation)
