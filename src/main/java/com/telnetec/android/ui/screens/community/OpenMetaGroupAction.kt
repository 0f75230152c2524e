/*
 * Zero-argument callable that opens a meta-group screen through the openMetaGroup navigation
 * extension.
 */
package com.telnetec.android.ui.screens.community

import androidx.navigation.NavController
import com.telnetec.android.ui.navigation.openMetaGroup

internal class OpenMetaGroupAction(
    private val navController: NavController,
    private val entry: MetaGroupEntry
) : () -> Unit {
    override fun invoke(): Unit {
        // The entry must be MetaGroupEntry.Subgroups; any other variant throws ClassCastException
        // here.
        navController.openMetaGroup((entry as MetaGroupEntry.Subgroups).id)
    }
}
