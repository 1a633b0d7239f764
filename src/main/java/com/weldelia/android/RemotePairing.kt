/*
 * Holds one receiver pairing and converts it to and from JSON with the same keys in both
 * directions. create makes fresh random identifiers and tokens for a new, unregistered pairing,
 * and from rebuilds one from what json wrote.
 */
package com.weldelia.android

import java.security.SecureRandom
import org.json.JSONObject

/** This device's receiver pairing for one provider, as RemoteDownloads keeps it. */
data class RemotePairing(
    val uid: String,
    val accountID: String,
    val providerAccount: String,
    val submitToken: String,
    val receiveToken: String,
    val registered: Boolean,
    val receipt: RemoteReceipt?,
) {
    /** Identifies this receiver to the job server. */
    fun payload(): JSONObject = JSONObject().put("uid", uid).put("receiveToken", receiveToken)

    /**
     * The receipt is written as JSONObject.NULL when absent, so the key is always present; from
     * reads it with optJSONObject, which gives null for it.
     */
    fun json(): JSONObject = JSONObject()
        .put("uid", uid)
        .put("accountID", accountID)
        .put("providerAccount", providerAccount)
        .put("submitToken", submitToken)
        .put("receiveToken", receiveToken)
        .put("registered", registered)
        .put("receipt", receipt?.let {
            JSONObject().put("id", it.id).put("attempt", it.attempt).put("state", it.state).put("resultCode", it.resultCode)
        } ?: JSONObject.NULL)

    companion object {
        // One SecureRandom is shared by every identifier and token made here.
        private val random = SecureRandom()

        // Lowercase hex of n random bytes, two characters each, so hex(16) gives 32 characters and
        // hex(32) gives 64.
        private fun hex(bytes: Int): String =
            ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

        // The pairing starts unregistered and without a receipt.
        fun create(accountID: String, providerAccount: String) =
            RemotePairing(hex(16), accountID, providerAccount, hex(32), hex(32), false, null)

        // getString and getBoolean throw a JSONException when a required key is missing.
        fun from(value: JSONObject) = RemotePairing(
            value.getString("uid"),
            value.getString("accountID"),
            value.getString("providerAccount"),
            value.getString("submitToken"),
            value.getString("receiveToken"),
            value.getBoolean("registered"),
            value.optJSONObject("receipt")?.let {
                RemoteReceipt(it.getString("id"), it.getString("attempt"), it.getString("state"), it.getString("resultCode"))
            },
        )
    }
}
