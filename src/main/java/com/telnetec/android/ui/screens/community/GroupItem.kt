package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.telnetec.android.data.model.APIGroup

/**
 * Every item must be an APIGroup, or the cast throws; the click action is rebuilt only when the
 * controller or group changes.
 */
class GroupItem(private val items: List<Any?>, private val navController: NavController) { @Composable operator fun invoke(scope: LazyItemScope, index: Int) { val group = items[index] as APIGroup; val onClick = remember(navController, group) { OpenGroupAction(navController, group) }; GroupRow(group, onClick) } }
