/*
 * Coroutine body that asks the account store for a checkout URL for the entered email and opens
 * that URL with an ACTION_VIEW intent.
 */
package com.weldelia.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CreemCheckoutCoroutine(private val store: AccountStore, private val offer: CreemOffer, private val context: Context, private val checkoutEmail: MutableState<String>, private val failure: MutableState<String?>, private val busy: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) {
        try {
            val url = store.startCreemCheckout(offer, checkoutEmail.value)
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            // Any exception, including one from startActivity, becomes the failure text, with a
            // fixed fallback when its message is null.
            failure.value = e.message ?: "无法打开结账"
        } finally {
            // This runs on success, failure and cancellation alike, so the busy flag set by
            // CheckoutButtonClick is always cleared.
            busy.value = false
        }
    } }
