@file:JvmName("HostInviteAccessKt")

package com.telnetec.android.data

import com.telnetec.android.data.model.APIUser
import com.telnetec.android.data.model.UserProfile

/** Host invite access for the given account and its profile. */
fun hostInviteAccess(user: APIUser?, profile: UserProfile?): HostInviteAccess = when {
    user == null -> HostInviteAccess.NONE
    // Admin is decided before any profile check, so an admin gets ADMIN even without a matching
    // profile.
    user.isAdmin -> HostInviteAccess.ADMIN
    // A profile of another account, or a null canCreateInvites, falls through to NONE.
    profile != null && profile.userId == user.id && profile.canCreateInvites == true -> HostInviteAccess.OWN_QR
    else -> HostInviteAccess.NONE
}

/**
 * Shown when signed out, or for a signed-in non-admin account whose matching
 * profile has no host invite access.
 */
fun showsBecomeAmbassador(signedIn: Boolean, user: APIUser?, profile: UserProfile?): Boolean =
    !signedIn || (
        user != null &&
            !user.isAdmin &&
            profile != null &&
            profile.userId == user.id &&
            hostInviteAccess(user, profile) == HostInviteAccess.NONE
        )
