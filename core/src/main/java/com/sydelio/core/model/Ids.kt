/*
 * Wraps UUIDs in separate inline value classes, so item, package, ticket, user, commodity and
 * category ids cannot be passed for one another, with no boxed object at run time.
 */
package com.sydelio.core.model

import kotlin.uuid.Uuid

// Each id prints as its bare UUID, the text that barcodes carry.

@JvmInline
value class ItemId(val value: Uuid) {
    /**
     * Without this override a value class prints as ItemId(value=...), and string templates would
     * not give the bare UUID.
     */
    override fun toString() = value.toString()
}

@JvmInline
value class PackageId(val value: Uuid) {
    override fun toString() = value.toString()
}

@JvmInline
value class TicketId(val value: Uuid) {
    override fun toString() = value.toString()
}

@JvmInline
value class UserId(val value: Uuid) {
    override fun toString() = value.toString()
}

@JvmInline
value class CommodityId(val value: Uuid) {
    override fun toString() = value.toString()
}

@JvmInline
value class CategoryId(val value: Uuid) {
    override fun toString() = value.toString()
}
