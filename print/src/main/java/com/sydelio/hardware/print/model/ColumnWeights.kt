package com.sydelio.hardware.print.model

/** Why [weights] doesn't describe [columnCount] columns, or null if good. */
fun validateWeights(weights: List<Float>?, columnCount: Int): String? = when {
    // A null list is valid, and normalizeWeights then falls back to equal widths.
    weights == null -> null
    weights.size != columnCount -> "got ${weights.size} weights for $columnCount columns"
    // Zero, negative, NaN and infinite weights are all rejected here.
    weights.any { !(it.isFinite() && it > 0f) } -> "weights must all be finite and positive: $weights"
    // Each weight can be finite yet the sum overflow, e.g. two Float.MAX_VALUE weights total
    // infinity.
    !weights.sum().isFinite() -> "weights add up to a non-finite total: $weights"
    else -> null
}

/** [weights] if it [validateWeights]s for [columnCount], else equal widths. */
fun normalizeWeights(weights: List<Float>?, columnCount: Int): List<Float> =
    if (weights != null && validateWeights(weights, columnCount) == null) weights
    else List(columnCount) { 1f }
