/*
 * A message-only exception that SourceAdapter methods declare they may throw.
 */
package com.weldelia.android

class SourceException(message: String) : Exception(message)
