/*
 * Renders one ledger row as text: kind label, then signed seconds.
 */
package com.weldelia.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AccountScreenLedgerItem(
    private val items: List<LedgerEntry>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        // Unknown kinds print raw; seconds of zero or more get a plus and negatives keep their own
        // minus, so 30 becomes +30, 0 becomes +0 and -30 stays -30.
        Text(
            "${
                when (entry.kind) {
                    "reserve" -> "字幕预留"
                    "released" -> "退回预留"
                    "purchase" -> "购买字幕包"
                    "redemption" -> "兑换码充值"
                    "trial" -> "首次体验"
                    "settled" -> "字幕结算"
                    else -> entry.kind
                }
            }  ${if (entry.seconds >= 0) "+" else ""}${entry.seconds} 秒",
        )
    }
}
