package com.telnetec.android.ui.screens.community

/**
 * Which group text field a length-limit error targets.
 * Enum, not a raw string, so the `when` in [submitGroupForm] is compiler-checked
 * for exhaustiveness.
 */
enum class GroupTextField(
    val path: String,
) {
    /**
     * Each path equals the matching GroupRequest property name.
     */
    TITLE("title"),
    TAGS("tags"),
}
