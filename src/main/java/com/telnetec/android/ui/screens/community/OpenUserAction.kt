/*
 * Returns a click handler that opens the profile screen for the member's user id.
 */
package com.telnetec.android.ui.screens.community

import androidx.navigation.NavController

import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.ui.navigation.openUser

fun openUserAction(navController: NavController, member: GroupMembership): () -> Unit {
    return { navController.openUser(member.userId) }
}
