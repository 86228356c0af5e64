package com.sydelio.core.model

import kotlinx.datetime.LocalDate

/** A driver's licence as read from its AAMVA barcode. */
data class DriversLicense(
    val lastName: String,
    val firstName: String,
    val middleName: String,
    val issuedAt: LocalDate,
    val expiresAt: LocalDate,
    val birthDate: LocalDate,
    val address: String,
    val city: String,
    val state: String,
    val postalCode: String,
    val number: String,
    val country: String,
    val sex: String?,
    val eyeColor: String?,
    val height: String?,
    val address2: String?,
)
