package com.weldelia.android

import android.content.Context

/** Keeps the subtitle account's session token and its expiry (millisecond epoch) in app-private preferences. */
class AccountVault(context: Context) {
    private val preferences = context.getSharedPreferences("account_vault", Context.MODE_PRIVATE)

    fun load(): Pair<String, Long>? {
        val token = preferences.getString("token", null) ?: return null
        return token to preferences.getLong("expiresAt", 0L)
    }

    fun save(token: String, expiresAt: Long) {
        preferences.edit().putString("token", token).putLong("expiresAt", expiresAt).commit()
    }

    fun clear() {
        preferences.edit().clear().commit()
    }
}
