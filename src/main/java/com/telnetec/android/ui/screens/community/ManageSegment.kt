/*
 * Three segments, each holding a string resource id for its label.
 */
package com.telnetec.android.ui.screens.community

import com.telnetec.android.R

internal enum class ManageSegment(val labelRes: Int) {
    MEMBERS(R.string.community_members),
    REQUESTS(R.string.community_requests),
    INVITATIONS(R.string.community_invitations),
}
