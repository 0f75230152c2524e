package com.telnetec.android.ui.screens.community

import java.util.Locale

/**
 * A distance in kilometres for a "%1$s km" label: whole values without decimals (5.0 gives
 * "5"), others with at most one decimal (2.5 gives "2.5", 0.25 gives "0.3").
 */
fun formatKm(km: Double): String =
    if (km == Math.rint(km)) km.toLong().toString()
    else String.format(Locale.US, "%.1f", km).removeSuffix(".0")
