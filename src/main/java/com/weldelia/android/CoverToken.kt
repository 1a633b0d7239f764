package com.weldelia.android

import android.content.Context

/** Keeps the cover sharing token in app-private preferences. */
class CoverToken(context: Context) {
    private val preferences = context.getSharedPreferences("cover_token", Context.MODE_PRIVATE)

    fun load(): String? = preferences.getString("token", null)

    fun save(token: String) {
        preferences.edit().putString("token", token).commit()
    }

    fun clear() {
        preferences.edit().remove("token").commit()
    }
}
