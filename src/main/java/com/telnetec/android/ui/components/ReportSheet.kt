/*
 * Provides the report entry points for detail screens: an overflow menu whose single item opens
 * the report flow, and a bottom sheet where the user picks one reason across two radio groups,
 * adds optional details and sends. The sheet keeps its form in plain remembered MutableState
 * holders. It hands those holders, not their values, to ReportSubmission, which runs in the
 * sheet's coroutine scope. The sheet switches to its thank-you view once submitted becomes true.
 */
package com.telnetec.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.data.model.ReportContentType
import com.telnetec.android.data.model.ReportReason
import com.telnetec.android.ui.screens.details.ComposableSingletonsDetailComponents
import com.telnetec.android.ui.screens.messaging.CircleIconButton
import com.telnetec.android.ui.screens.messaging.ReportSubmission
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.telnetec.android.ui.theme.TelneTecSurfaceVariant
import kotlinx.coroutines.launch

/**
 * The "more" button of a detail screen's top bar: its menu holds one item, Report, which calls
 * [onClick].
 */
@Composable
fun ReportOverflowButton(onClick: () -> Unit) {
    // Tracks whether the menu is open; the menu closes on an outside tap or after Report is
    // picked.
    var expanded by remember { mutableStateOf(false) }
    Box {
        CircleIconButton(Icons.Filled.MoreVert, stringResource(R.string.more)) { expanded = true }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Closes the menu before calling onClick, so the menu isn't left open behind whatever
            // onClick shows.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.action_report)) },
                leadingIcon = { Icon(Icons.Filled.Flag, null) },
                onClick = { expanded = false; onClick() },
            )
        }
    }
}

/**
 * Reports a place, product or other content (`POST /reports` through [ReportSubmission]): a
 * reason, either incorrect information or a rule violation, optional details, then a thank-you.
 * No owner is named, so the report carries no reported user.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportSheet(
    contentType: ReportContentType,
    contentId: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // This scope is tied to the sheet's composition, so coroutines started from it, including a
    // submission still in flight, are cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // Starts on the first incorrect-information reason, so a reason is always selected and sending
    // needs no empty check. incorrectInfoReasons must not be empty, since first() throws on an
    // empty list.
    val reason = remember { mutableStateOf(ReportReason.incorrectInfoReasons.first()) }
    // Like every holder here, this uses remember rather than rememberSaveable, so the typed
    // details and the chosen reason are lost if the activity is recreated.
    val details = remember { mutableStateOf("") }
    val submitted = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val isSubmitting = remember { mutableStateOf(false) }

    // Dismissing the sheet by swipe or outside tap also calls onDismiss, the same path as Cancel
    // and OK.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = TelneTecSurfaceVariant) {
        // verticalScroll keeps the send row reachable when the two groups, the text field and an
        // error message don't fit in the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Once submitted is true, the thank-you text replaces the form, and its OK button
            // closes the sheet with the same onDismiss as Cancel.
            if (submitted.value) {
                Text(stringResource(R.string.detail_report_submitted), color = Color.White, style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                    Text(stringResource(R.string.action_ok), color = TelneTecPrimary)
                }
            } else {
                Text(
                    stringResource(R.string.action_report),
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                // Both groups write to the same reason holder, so picking a violation reason
                // clears the incorrect-information choice; exactly one reason is chosen across the
                // two groups.
                ReasonGroup(stringResource(R.string.report_section_incorrect_info), ReportReason.incorrectInfoReasons, reason)
                ReasonGroup(stringResource(R.string.report_section_violation), ReportReason.violationReasons, reason)
                OutlinedTextField(
                    value = details.value,
                    onValueChange = { details.value = it },
                    placeholder = ComposableSingletonsDetailComponents.additionalDetailsPlaceholder,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Shown only while error holds a message; each new send clears it first.
                error.value?.let { Text(it, color = TelneTecError) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss, content = ComposableSingletonsDetailComponents.cancelReportLabel)
                    // Disabled while isSubmitting is true, so repeated taps launch only one
                    // submission; the button stays disabled until isSubmitting is set back to
                    // false.
                    TextButton(
                        enabled = !isSubmitting.value,
                        onClick = {
                            isSubmitting.value = true
                            error.value = null
                            val submit = ReportSubmission(
                                contentType, contentId, null, null, context,
                                reason, details, submitted, error, isSubmitting,
                            )
                            scope.launch { submit(this) }
                        },
                        content = ComposableSingletonsDetailComponents.reportLabel,
                    )
                }
            }
        }
    }
}

/** A section title and one radio row per reason; the chosen one is kept in [selected]. */
@Composable
private fun ReasonGroup(title: String, reasons: List<ReportReason>, selected: MutableState<ReportReason>) {
    // Dimmed group title, padded above so the second group stands apart from the first group's
    // last row.
    Text(
        title,
        color = Color.White.copy(alpha = 0.6f),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 8.dp),
    )
    // Both the whole row, through selectable, and the radio button itself set the choice, so a tap
    // on the label works too. A row reads as selected when its reason equals the shared value.
    reasons.forEach { r ->
        Row(
            modifier = Modifier.fillMaxWidth().selectable(selected = selected.value == r) { selected.value = r },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(
                selected = selected.value == r,
                onClick = { selected.value = r },
                colors = RadioButtonDefaults.colors(selectedColor = TelneTecPrimary),
            )
            Text(reportReasonLabel(r), color = Color.White)
        }
    }
}

/** Localized name of a report reason. */
@Composable
private fun reportReasonLabel(reason: ReportReason): String = stringResource(
    when (reason) {
        // A when used as a value must cover every ReportReason constant, so a constant added to
        // the enum needs its own string here.
        ReportReason.SPAM -> R.string.report_reason_spam
        ReportReason.HARASSMENT -> R.string.report_reason_harassment
        ReportReason.INAPPROPRIATE_CONTENT -> R.string.report_reason_inappropriate
        ReportReason.MISINFORMATION -> R.string.report_reason_misinformation
        ReportReason.OTHER -> R.string.report_reason_other
        ReportReason.NO_LONGER_EXISTS -> R.string.report_reason_no_longer_exists
        ReportReason.WRONG_LOCATION -> R.string.report_reason_wrong_location
        ReportReason.WRONG_HOURS -> R.string.report_reason_wrong_hours
        ReportReason.WRONG_INFORMATION -> R.string.report_reason_wrong_information
    },
)
