package com.telnetec.android.data

/**
 * Who may create host invites / view their QR in the app.
 */
enum class HostInviteAccess {
    /** No host-invite access. */
    NONE,

    /** This account may create an invite for its own ambassador QR. */
    OWN_QR,

    /** Admin account. */
    ADMIN,
}
