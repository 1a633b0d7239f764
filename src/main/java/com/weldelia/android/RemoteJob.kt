package com.weldelia.android

import org.json.JSONObject

/** 表示一次云端任务进度 */
data class RemoteJob(
    val id: String,
    val state: String,
    val message: String,
    val attempt: String?,
    val magnet: String?,
) {
    /** 仅失败或不确定状态的任务可以重试 */
    val canRetry: Boolean
        get() = state == "failed" || state == "uncertain"

    companion object {
        /**
         * A missing id or state throws. A blank, JSON null or missing attempt or magnet becomes null.
         */
        fun from(value: JSONObject): RemoteJob =
            RemoteJob(
                id = value.getString("id"),
                state = value.getString("state"),
                message = value.optString("message"),
                attempt = value.optString("attempt").takeIf { it.isNotBlank() && !value.isNull("attempt") },
                magnet = value.optString("magnet").takeIf { it.isNotBlank() && !value.isNull("magnet") },
            )
    }
}
