package com.sydelio.core.common.value

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Equality is BigDecimal's, so scale counts: Money(1.0) is not equal to Money(1.00).
 */
data class Money(val amount: BigDecimal) {
    operator fun plus(other: Money) = Money(amount + other.amount)

    companion object {
        val ZERO = Money(BigDecimal.ZERO)
    }
}

/** A weight or count, in the unit its item is measured in. */
data class Weight(val value: BigDecimal) {
    operator fun plus(other: Weight) = Weight(value + other.value)
    operator fun minus(other: Weight) = Weight(value - other.value)
    /**
     * String templates therefore show the formatted weight, e.g. "1,250.5", not the raw
     * BigDecimal.
     */
    override fun toString() = WeightFormatter.format(this)

    companion object {
        val ZERO = Weight(BigDecimal.ZERO)
    }
}

/** A price per unit. */
data class Price(val amount: BigDecimal) : Comparable<Price> {
    operator fun unaryMinus() = Price(amount.negate())
    /**
     * compareTo ignores scale, so 1.0 and 1.00 compare as 0 even though equals says they differ.
     */
    override fun compareTo(other: Price) = amount.compareTo(other.amount)

    companion object {
        fun zero() = Price(BigDecimal.ZERO)
    }
}

/** The current value of a named price variable (a market price, say). */
data class PriceVariableValue(val value: Price)

object WeightFormatter {
    /** A weight with grouping and up to two decimals, e.g. "1,250.5". */
    fun format(weight: Weight): String =
        NumberFormat.getNumberInstance(Locale.US).apply { maximumFractionDigits = 2 }.format(weight.value)

    /** A unit price in [currency], with two to four decimals, e.g. "$0.085". */
    fun format(price: Price, currency: Currency): String =
        currencyFormat(currency).apply { maximumFractionDigits = 4 }.format(price.amount)
}

fun formatWeight(weight: Weight): String = WeightFormatter.format(weight)

/** The weight as [WeightFormatter] writes it; empty when there is none. */
fun Weight?.format(): String = this?.let(WeightFormatter::format) ?: ""

/** The amount in [currency], e.g. "$1,234.50"; empty when there is none. */
fun Money?.format(currency: Currency): String = this?.let { currencyFormat(currency).format(it.amount) } ?: ""

fun Price.format(currency: Currency): String = WeightFormatter.format(this, currency)

private fun currencyFormat(currency: Currency): NumberFormat =
    NumberFormat.getCurrencyInstance(Locale.US).apply { this.currency = currency }
