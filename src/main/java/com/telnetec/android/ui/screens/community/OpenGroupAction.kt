/*
 * Zero-argument callable that opens the captured group's screen through the openGroup navigation
 * extension, using its id.
 */
package com.telnetec.android.ui.screens.community

import androidx.navigation.NavController
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.ui.navigation.openGroup

internal class OpenGroupAction(
    private val navController: NavController,
    private val group: APIGroup
) : () -> Unit {
    override fun invoke(): Unit {
        navController.openGroup(group.id)
    }
}
