package com.telnetec.android.ui.screens.community

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.telnetec.android.data.model.APIGroup

/**
 * One group of a meta group screen; the click action is rebuilt only when the controller or group
 * changes.
 */
@Composable internal fun GroupItem(group: APIGroup, navController: NavController) { val onClick = remember(navController, group) { OpenGroupAction(navController, group) }; GroupRow(group, onClick) }
