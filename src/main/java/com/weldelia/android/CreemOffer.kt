/*
 * Immutable value holding an offer's id, title, integer amount and currency.
 */
package com.weldelia.android

data class CreemOffer(val id: String, val title: String, val amountMinor: Int, val currency: String)
