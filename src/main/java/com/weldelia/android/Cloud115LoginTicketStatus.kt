/*
 * Suspend action that polls the status code of the ticket captured at construction.
 */
package com.weldelia.android

import kotlinx.coroutines.CoroutineScope

internal class Cloud115LoginTicketStatus(
    private val current: Cloud115Ticket,
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int = Cloud115.ticketStatus(current)
}
