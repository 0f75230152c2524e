/*
 * Suspends until the given AccountDeletion's delete call returns.
 */
package com.telnetec.android.ui.screens.profile

internal suspend fun deleteAccount(deletion: AccountDeletion) {
    deletion.delete()
}
