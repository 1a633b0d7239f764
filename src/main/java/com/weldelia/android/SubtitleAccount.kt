/*
 * Holds an account's second balances and pro status, parsed from a JSON object by the companion
 * factory.
 */
package com.weldelia.android

import org.json.JSONObject

data class SubtitleAccount(
    val id: String,
    val availableSeconds: Int,
    val reservedSeconds: Int,
    val debtSeconds: Int,
    val isPro: Boolean,
    val proExpiresAt: Long?
) {
    companion object {
        /**
         * A missing id throws JSONException, missing counts become 0 and isPro false, and
         * proExpiresAt is null when its key is absent or JSON null.
         */
        fun from(value: JSONObject): SubtitleAccount = SubtitleAccount(
            id = value.getString("id"),
            availableSeconds = value.optInt("availableSeconds"),
            reservedSeconds = value.optInt("reservedSeconds"),
            debtSeconds = value.optInt("debtSeconds"),
            isPro = value.optBoolean("isPro"),
            proExpiresAt = if (value.isNull("proExpiresAt")) null else value.getLong("proExpiresAt")
        )
    }
}
