package com.telnetec.android.ui.screens.profile

/**
 * Declaration order puts EMAIL before RESET.
 */
private enum class RecoveryStep { EMAIL, RESET }
