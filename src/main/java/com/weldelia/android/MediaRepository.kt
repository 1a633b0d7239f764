package com.weldelia.android

import org.json.JSONArray

/**
 * Keeps array order, and getString throws when an entry cannot be read.
 */
fun JSONArray.strings(): List<String> = List(length()) { getString(it) }
