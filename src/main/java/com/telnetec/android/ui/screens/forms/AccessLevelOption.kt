package com.telnetec.android.ui.screens.forms

/** One selectable access level, with [isManage] marking the managing levels. */
data class AccessLevelOption(
    val value: String,
    val label: String,
    val description: String,
    val isManage: Boolean,
)
