/*
 * Names two recovery stages, EMAIL and RESET, in that ordinal order.
 */
package com.telnetec.android.ui.screens.profile

internal enum class RecoveryStep { EMAIL, RESET }
