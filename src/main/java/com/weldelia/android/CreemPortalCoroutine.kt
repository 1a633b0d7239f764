/*
 * Fetches the subscription portal URL from the store and opens it with an ACTION_VIEW intent.
 * Unlike the checkout coroutine, it never touches a busy flag, and errors only set the failure
 * message.
 */
package com.weldelia.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CreemPortalCoroutine(private val context: Context, private val store: AccountStore, private val failure: MutableState<String?>) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) {
    try {
        val url = store.creemPortal()
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        failure.value = e.message ?: "无法打开订阅管理"
    }
} }
