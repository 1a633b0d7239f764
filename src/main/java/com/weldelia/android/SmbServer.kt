/*
 * A discovered SMB server, pairing its display name with a host[:port] address.
 */
package com.weldelia.android

data class SmbServer(val name: String, val address: String)
