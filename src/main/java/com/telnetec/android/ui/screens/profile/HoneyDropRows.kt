package com.telnetec.android.ui.screens.profile

import androidx.annotation.StringRes
import com.telnetec.android.R
import com.telnetec.android.data.model.HoneyDropTransaction

/**
 * Backend `HoneyDropActionType` → human label mapping. Pure-function singleton —
 * the label set lives in one place. Adding a new server action means adding one
 * entry here and a matching string resource.
 */
object HoneyDropRows {

    /**
     * Map backend `actionType` → user-facing label `@StringRes`. Unmapped
     * `revoke_*` types get the generic revoked label; anything else returns `null`.
     */
    @StringRes
    fun labelRes(actionType: String): Int? {
        // Exact, case-sensitive match. "revoke_invite_first_activity" has its own label, so it
        // never reaches the generic revoke branch.
        return when (actionType) {
            "create_location" -> R.string.honeydrops_action_create_location
            "create_event" -> R.string.honeydrops_action_create_event
            "create_product" -> R.string.honeydrops_action_create_product
            "create_group" -> R.string.honeydrops_action_create_group
            "create_post" -> R.string.honeydrops_action_create_post
            "write_comment" -> R.string.honeydrops_action_write_comment
            "report_confirmed" -> R.string.honeydrops_action_report_confirmed
            "report_confirmed_data" -> R.string.honeydrops_action_report_confirmed_data
            "report_confirmed_violation" -> R.string.honeydrops_action_report_confirmed_violation
            "purchase_scan_customer" -> R.string.honeydrops_action_purchase_scan_customer
            "purchase_scan_host" -> R.string.honeydrops_action_purchase_scan_host
            "admin_grant" -> R.string.honeydrops_action_admin_grant
            "admin_deduct" -> R.string.honeydrops_action_admin_deduct
            "claim_completed_taker" -> R.string.honeydrops_action_claim_completed_taker
            "claim_completed_host" -> R.string.honeydrops_action_claim_completed_host
            "claim_no_show" -> R.string.honeydrops_action_claim_no_show
            "claim_late_revoke" -> R.string.honeydrops_action_claim_late_revoke
            "claim_host_cancel" -> R.string.honeydrops_action_claim_host_cancel
            "claim_host_no_show" -> R.string.honeydrops_action_claim_host_no_show
            "invite_first_activity" -> R.string.honeydrops_action_invite_first_activity
            "revoke_invite_first_activity" -> R.string.honeydrops_action_revoke_invite_first_activity
            else -> {
                // Other reversal types (`revoke_create_location`, etc.) share
                // one generic label; anything else has no label.
                if (actionType.startsWith("revoke_")) {
                    // Any type with the "revoke_" prefix lands here, including unknown ones, so
                    // its note is hidden.
                    R.string.honeydrops_action_revoked
                } else {
                    // A null label makes visibleNote show the row's note instead.
                    null
                }
            }
        }
    }

    /**
     * Notes are shown only for unmapped action types or admin grant/deduct
     * rows; mapped system actions hide their note.
     */
    fun visibleNote(tx: HoneyDropTransaction): String? {
        // Null, empty and whitespace-only notes are never shown, whatever the action type.
        val note = tx.note?.takeIf { it.isNotBlank() } ?: return null
        // Example: "create_post" with a note hides it, while "admin_grant" or an unknown "bonus_x"
        // shows it.
        return if (labelRes(tx.actionType) == null || tx.actionType in adminNoteTypes) note else null
    }

    /**
     * Both admin types have labels, so without this set their notes would be hidden like other
     * mapped actions.
     */
    private val adminNoteTypes = setOf("admin_grant", "admin_deduct")
}
