/*
 * Logs out through the store; any exception goes on to the caller.
 */
package com.weldelia.android

internal suspend fun logoutAccount(store: AccountStore) = store.logout()
