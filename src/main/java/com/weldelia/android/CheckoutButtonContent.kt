/*
 * Renders the offer title, currency and price, turning minor units into a two-decimal amount, so
 * 1999 becomes 19.99; Locale.US keeps the decimal separator a dot.
 */
package com.weldelia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.util.Locale

internal class CheckoutButtonContent(private val offer: CreemOffer) { @Composable operator fun invoke(scope: RowScope) {
    Text("${offer.title} · ${offer.currency} ${"%.2f".format(Locale.US, offer.amountMinor / 100.0)}")
} }
