package com.telnetec.android.ui.screens.community

/** A group-form error message with the offending field, when one can be identified.
 *  Cleared once that field is edited (see [afterEdit]); errors without a field are kept. */
data class GroupFormError(val text: String, val field: GroupTextField? = null) {
    /** Drops the error if [edited] is the field it points at. */
    fun afterEdit(edited: GroupTextField): GroupFormError? =
        if (field == edited) null else this
}
