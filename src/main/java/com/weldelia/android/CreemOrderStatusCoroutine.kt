/*
 * Asks the store for the current order and writes its status into the order message; any exception
 * sets the failure message instead.
 */
package com.weldelia.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CreemOrderStatusCoroutine(private val store: AccountStore, private val orderMessage: MutableState<String?>, private val failure: MutableState<String?>) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) {
    try {
        val order = store.checkCreemOrder()
        // A null order or a null status shows the fallback text.
        orderMessage.value = "订单状态：${order?.status ?: "待确认"}"
    } catch (e: Exception) {
        failure.value = e.message ?: "查询订单失败"
    }
} }
