/*
 * Pairs a required title value with an optional subtitle value.
 */
package com.telnetec.android.ui.screens.discover

data class ExploreEmptyState(val title: Int, val subtitle: Int?)
