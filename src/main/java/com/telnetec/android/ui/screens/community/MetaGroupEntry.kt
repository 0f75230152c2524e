/*
 * Closed set of entry kinds: two singletons plus data-carrying subgroups.
 */
package com.telnetec.android.ui.screens.community

sealed interface MetaGroupEntry {
    data object Connect : MetaGroupEntry
    data object Marketplace : MetaGroupEntry
    /**
     * Description and color may be null; equality compares all four fields.
     */
    data class Subgroups(
        val id: String,
        val title: String,
        val description: String?,
        val color: String?,
    ) : MetaGroupEntry
}
