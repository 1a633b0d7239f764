/*
 * Suspend action that fetches a new login ticket from Cloud115.newTicket.
 */
package com.weldelia.android

import kotlinx.coroutines.CoroutineScope

internal class Cloud115LoginNewTicket : suspend (CoroutineScope) -> Cloud115Ticket {
    override suspend fun invoke(scope: CoroutineScope): Cloud115Ticket = Cloud115.newTicket()
}
