/*
 * No-argument action that only forwards each call to the block-confirm callback.
 */
package com.telnetec.android.ui.screens.messaging

internal class ConversationDetailShowBlockConfirmAction(
    private val showBlockConfirm: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        showBlockConfirm()
    }
}
