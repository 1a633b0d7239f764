/*
 * Click handler for the checkout button. It sets the busy flag, clears earlier failure and order
 * messages, and then launches the checkout coroutine in the given scope.
 */
package com.weldelia.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CheckoutButtonClick(private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val failure: MutableState<String?>, private val orderMessage: MutableState<String?>, private val store: AccountStore, private val offer: CreemOffer, private val context: Context, private val checkoutEmail: MutableState<String>) : () -> Unit { override fun invoke() {
        busy.value = true
        failure.value = null
        orderMessage.value = null
        // Only the launched coroutine's finally block resets busy, so it stays true until the
        // store call ends; orderMessage is cleared here but is not passed on.
        scope.launch(block = CreemCheckoutCoroutine(store, offer, context, checkoutEmail, failure, busy))
    } }
