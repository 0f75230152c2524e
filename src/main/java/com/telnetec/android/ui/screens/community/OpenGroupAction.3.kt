package com.telnetec.android.ui.screens.community

import androidx.navigation.NavController
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.ui.navigation.openGroup

/**
 * Callable object, so it can be passed wherever a () -> Unit handler is expected.
 */
internal class OpenGroupAction(
    private val navController: NavController,
    private val group: APIGroup,
) : () -> Unit {
    override fun invoke() {
        navController.openGroup(group.id)
    }
}
