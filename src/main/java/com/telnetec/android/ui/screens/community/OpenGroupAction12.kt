package com.telnetec.android.ui.screens.community

import androidx.navigation.NavController
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.ui.navigation.openGroup

/**
 * Click callback; navigates to the captured group through openGroup by id.
 */
private class OpenGroupAction12(
    private val navController: NavController,
    private val group: APIGroup,
) : () -> Unit {
    override fun invoke() {
        openGroup(navController, group.id)
    }
}
