/*
 * Outcome of a redemption: seconds granted, and whether already redeemed.
 */
package com.weldelia.android

data class RedemptionResult(
    val grantedSeconds: Int,
    val alreadyRedeemed: Boolean,
)
