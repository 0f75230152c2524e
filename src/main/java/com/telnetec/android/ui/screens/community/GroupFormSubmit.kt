package com.telnetec.android.ui.screens.community

import android.content.Context
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.data.model.GroupRequest
import com.telnetec.android.data.model.ParentGroupChange
import com.telnetec.android.data.model.Visibility
import com.telnetec.android.data.remote.codedValidationMessage
import com.telnetec.android.data.remote.userFacingMessage
import kotlin.coroutines.cancellation.CancellationException

/**
 * Builds the request from the form inputs, calls [onSubmit] with it and then
 * pops the back stack. On failure the error is shown on the form.
 */
internal suspend fun submitGroupForm(
    onSubmit: suspend (GroupRequest, ParentGroupChange) -> Unit,
    navController: NavController,
    context: Context,
    title: String,
    description: String,
    visibility: Visibility,
    tags: String,
    selectedCategoryIds: Set<String>,
    parentGroupId: String?,
    errorMessage: (GroupFormError?) -> Unit,
    saving: (Boolean) -> Unit,
) {
    try {
        // Blank description or tags and an empty category set are sent as null, not as empty
        // values; the title is trimmed but sent even when blank.
        val request =
            GroupRequest(
                title = title.trim(),
                description = description.trim().ifEmpty { null },
                visibility = visibility,
                tags = tags.trim().ifEmpty { null },
                categoryIds = selectedCategoryIds.toList().ifEmpty { null },
            )
        // Every submit carries an explicit parent change, even when the parent was not edited.
        val parentChange: ParentGroupChange =
            when (val parentId = parentGroupId) {
                // No parent selected: move the group to the top level.
                null -> ParentGroupChange.MoveToTopLevel
                else -> ParentGroupChange.MoveUnder(parentId)
            }
        onSubmit(request, parentChange)
        // Reached only when onSubmit returns normally, so a failed save leaves the form on screen
        // with its inputs.
        navController.popBackStack()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Map oversized title/tags to an error targeted at the right field;
        // other structured codes keep using StringRes, falling back to the
        // generic save failure.
        val field = groupTextLimitField(e)
        // A coded validation message wins over the field-specific text, yet field is still set, so
        // such an error can still point at the title or tags.
        val message =
            codedValidationMessage(e, context::getString)
                ?: when (field) {
                    GroupTextField.TITLE -> context.getString(R.string.community_group_title_too_long, GROUP_TEXT_MAX_CODE_POINTS)
                    GroupTextField.TAGS -> context.getString(R.string.community_group_tags_too_long, GROUP_TEXT_MAX_CODE_POINTS)
                    // Not a limit failure: use the shared user-facing
                    // formatter with the localized save-group failure as
                    // fallback.
                    null ->
                        userFacingMessage(
                            e,
                            context.getString(R.string.community_failed_save_group),
                        )
                }
        // Reset saving so the user can correct the input and retry.
        errorMessage(GroupFormError(text = message, field = field))
        saving(false)
    }
}
