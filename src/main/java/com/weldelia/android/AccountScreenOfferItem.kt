/*
 * Renders one checkout offer as a full-width button wired to a CheckoutButtonClick handler. The
 * busy, email, failure and order-message states are shared from the caller, and the button stays
 * disabled while busy or while the email is blank.
 */
package com.weldelia.android

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

internal class AccountScreenOfferItem(
    private val items: List<CreemOffer>,
    private val coroutineScope: CoroutineScope,
    private val store: AccountStore,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val checkoutEmail: MutableState<String>,
    private val failure: MutableState<String?>,
    private val orderMessage: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val offer = items[index]
        Button(
            onClick = remember(coroutineScope, store, offer, context) {
                CheckoutButtonClick(
                    scope = coroutineScope,
                    busy = busy,
                    failure = failure,
                    orderMessage = orderMessage,
                    store = store,
                    offer = offer,
                    context = context,
                    checkoutEmail = checkoutEmail,
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value && checkoutEmail.value.isNotBlank(),
        ) {
            // Invokes the offer's content with the button's row scope.
            CheckoutButtonContent(offer)(this)
        }
    }
}
