/*
 * Describes a parent edit: keep it, move to top level, or move under a given parent id.
 */
package com.telnetec.android.data.model

sealed interface ParentGroupChange {

    data object Unchanged : ParentGroupChange

    data object MoveToTopLevel : ParentGroupChange

    data class MoveUnder(
        val parentGroupId: String
    ) : ParentGroupChange
}
