/*
 * Groups four strings (uid, time, sign, qr) into one immutable value with structural equality.
 */
package com.weldelia.android

data class Cloud115Ticket(val uid: String, val time: String, val sign: String, val qr: String)
