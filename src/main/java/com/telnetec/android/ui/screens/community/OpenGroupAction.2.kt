package com.telnetec.android.ui.screens.community

import androidx.navigation.NavController
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.ui.navigation.openGroup

/**
 * Captures the group and, when invoked, navigates to it by its id.
 */
internal class OpenGroupAction(private val navController: NavController, private val group: APIGroup) : () -> Unit { override fun invoke() = openGroup(navController, group.id) }
