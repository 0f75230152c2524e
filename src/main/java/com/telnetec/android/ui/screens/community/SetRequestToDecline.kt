package com.telnetec.android.ui.screens.community

import androidx.compose.runtime.MutableState
import com.telnetec.android.data.model.GroupMembership

/** Marks the given pending request as the one to decline. */
internal class SetRequestToDecline(
    private val request: GroupMembership,
    private val requestToDecline: MutableState<GroupMembership?>
) : () -> Unit {
    /**
     * This only records the request; nothing is sent to the server here.
     */
    override fun invoke() {
        requestToDecline.value = request
    }
}
