package com.weldelia.android

import android.content.Context
import org.json.JSONObject

/** Keeps one JSON object under a name in app-private preferences; saving null clears it. */
class RemoteVault(context: Context, name: String) {
    private val preferences = context.getSharedPreferences("remote_vault_$name", Context.MODE_PRIVATE)

    fun load(): JSONObject? = preferences.getString("value", null)?.let(::JSONObject)

    fun save(value: JSONObject?) {
        if (value == null) preferences.edit().remove("value").commit()
        else preferences.edit().putString("value", value.toString()).commit()
    }
}
