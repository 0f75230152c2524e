package com.telnetec.android.ui.screens.community

import androidx.navigation.NavController

import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.ui.navigation.openGroup

/** Navigates to the group. */
private class OpenGroupAction(
    private val navController: NavController,
    private val group: APIGroup,
) : () -> Unit {
    override fun invoke() {
        // Only group.id is passed to openGroup; no other field of group is used.
        navController.openGroup(group.id)
    }
}
