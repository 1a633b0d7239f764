/*
 * Redeems the entered code through the store, clears the input and reports the result; failures
 * set the failure text, and busy is reset either way.
 */
package com.weldelia.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RedeemCodeCoroutine(private val store: AccountStore, private val redemptionCode: MutableState<String>, private val redemptionMessage: MutableState<String?>, private val failure: MutableState<String?>, private val busy: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) {
        try {
            val result = store.redeemCode(redemptionCode.value)
            // The field is cleared only after a successful call, so a rejected code stays in place
            // to be edited.
            redemptionCode.value = ""
            // Granted seconds are divided by 60 for display, so 3600 is shown as 60 minutes.
            redemptionMessage.value =
                if (result.alreadyRedeemed) "该兑换码已充值到当前账户" else "兑换成功，增加 ${result.grantedSeconds / 60} 分钟字幕时长"
        } catch (e: Exception) {
            failure.value = e.message ?: "兑换失败"
        } finally {
            busy.value = false
        }
    } }
