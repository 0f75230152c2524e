package com.telnetec.android.ui.screens.community

import androidx.navigation.NavController
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.ui.navigation.openGroup

/**
 * Click callback that opens the captured group's screen by its id.
 */
private class OpenGroupAction10(
    private val navController: NavController,
    private val group: APIGroup,
) : () -> Unit {
    override fun invoke() {
        openGroup(navController, group.id)
    }
}
