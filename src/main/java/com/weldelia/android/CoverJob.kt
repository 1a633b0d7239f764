package com.weldelia.android

import org.json.JSONObject

/** One file waiting for a shared cover, as CoverSharing queues and persists it. */
data class CoverJob(
    val code: String,
    val sourceId: String,
    val fileId: String,
    val updated: Double,
    val attempts: Int,
    val nextAt: Long,
) {
    fun json(): JSONObject = JSONObject()
        .put("code", code)
        .put("sourceId", sourceId)
        .put("fileId", fileId)
        .put("updated", updated)
        .put("attempts", attempts)
        .put("nextAt", nextAt)

    companion object {
        fun from(value: JSONObject) = CoverJob(
            value.getString("code"),
            value.getString("sourceId"),
            value.getString("fileId"),
            value.getDouble("updated"),
            value.getInt("attempts"),
            value.getLong("nextAt"),
        )
    }
}
