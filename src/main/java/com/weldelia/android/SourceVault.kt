package com.weldelia.android

import android.content.Context
import org.json.JSONArray

/**
 * The connected sources with their credentials, kept as a JSON array of SourceConnection.json()
 * in app-private preferences. save commits before it returns.
 */
class SourceVault(context: Context) {
    private val preferences = context.getSharedPreferences("source_vault", Context.MODE_PRIVATE)

    fun load(): List<SourceConnection> {
        val array = JSONArray(preferences.getString("sources", "[]").orEmpty())
        return List(array.length()) { SourceConnection.from(array.getJSONObject(it)) }
    }

    fun save(list: List<SourceConnection>) {
        check(preferences.edit().putString("sources", JSONArray(list.map(SourceConnection::json)).toString()).commit())
    }
}
