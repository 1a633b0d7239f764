/*
 * Coroutine body that only calls the store's refresh; with no catch, any exception reaches the
 * launching scope.
 */
package com.weldelia.android

import kotlinx.coroutines.CoroutineScope

internal class RefreshAccountCoroutine(private val store: AccountStore) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) { store.refresh() } }
