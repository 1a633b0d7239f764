/*
 * Immutable value pairing an order id and status with granted seconds.
 */
package com.weldelia.android

data class CreemOrder(val id: String, val status: String, val grantedSeconds: Int)
