/*
 * Shared building blocks of the create and edit forms: the screen frame with back navigation and a
 * confirmed reset, styled text fields, headings and captions, an error banner, submit and delete
 * buttons, a dropdown, a searchable location picker sheet, the category tree loader and picker,
 * and helpers that turn errors, tags and timestamps into form values. None of them holds the
 * form's data. Values come in as parameters and every edit goes back out through a callback, so
 * the calling screen owns the state. Each keeps only its own view state, such as an open dialog,
 * an expanded menu, a search query or whether a field was edited. rememberCategoryTree and
 * CategoryPicker work as a pair: the first loads the nodes and a loading flag, and the second
 * shows them and reports new selections.
 */
package com.telnetec.android.ui.screens.forms

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.DateUtils
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.ui.components.CategoryNode
import com.telnetec.android.ui.components.CategoryTreeView
import com.telnetec.android.ui.components.TelneTecSearchBar
import com.telnetec.android.ui.components.buildCategoryTree
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecOnPrimary
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.telnetec.android.ui.theme.TelneTecSurface
import java.time.LocalDateTime
import java.time.ZoneId

// ── Screen frame ──

/**
 * Frame of every create/edit form: a top bar with back, [title] and, when [onClear] is given, a
 * reset button that asks before clearing; below it the scrolling [content].
 */
@Composable
fun FormScreenScaffold(
    title: String,
    navController: NavController,
    onClear: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Whether the reset confirmation is open. The reset icon only sets this flag; onClear runs
    // only from the dialog's confirm button.
    var showResetDialog by remember { mutableStateOf(false) }

    // imePadding on the outer column shrinks the whole form, top bar included, to the space above
    // the on-screen keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TelneTecBackground)
            .imePadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back pops the navigation stack without asking first, whatever has been typed.
            IconButton(onClick = { navController.popBackStack() }, content = formCommonBackIcon)
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // The reset icon exists only for forms that pass onClear.
            if (onClear != null) {
                IconButton(onClick = { showResetDialog = true }, content = formCommonResetIcon)
            }
        }
        // Only this inner column scrolls, so the top bar above stays in place while long forms
        // scroll beneath it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            content = content,
        )
    }

    // Checking onClear again lets it be called inside the dialog without a null check, and hides
    // the dialog if the caller stops passing it while it is open.
    if (showResetDialog && onClear != null) {
        // Dismissing by tapping outside or pressing back closes the dialog without clearing, the
        // same as Cancel.
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showResetDialog = false
                        onClear()
                    },
                    content = formCommonResetAllFieldsButtonContent,
                )
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog = false }, content = formCommonCancelButtonContent)
            },
            title = formCommonResetFormText,
            text = formCommonResetConfirmationText,
        )
    }
}

// ── Fields and labels ──

/** Colours of the forms' outlined text fields on the dark background. */
@Composable
internal fun formFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedBorderColor = TelneTecPrimary,
    unfocusedBorderColor = Color.White.copy(alpha = 0.25f),
    focusedContainerColor = Color.Black.copy(alpha = 0.6f),
    unfocusedContainerColor = Color.Black.copy(alpha = 0.6f),
    cursorColor = TelneTecPrimary,
    errorBorderColor = TelneTecError,
)

/**
 * A titled text field. [errorText] shows under the field once the user has typed in it and left
 * it blank.
 */
@Composable
fun FormTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    errorText: String? = null,
    singleLine: Boolean = true,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    // Plain remember: a freshly opened form shows no error until the field is edited.
    var edited by remember { mutableStateOf(false) }
    // All three must hold: a validation text, an edit since this field was composed, and a blank
    // value. Typing "a" and deleting it shows the error. A value of only spaces counts as blank. A
    // form opened with an empty value shows no error.
    val showError = errorText != null && edited && value.isBlank()

    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        SectionTitle(label)
        // edited is set before the change is passed up, and it never returns to false while the
        // field stays in the composition.
        OutlinedTextField(
            value = value,
            onValueChange = {
                edited = true
                onValueChange(it)
            },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(placeholder, color = Color.White.copy(alpha = 0.4f)) },
            singleLine = singleLine,
            maxLines = maxLines,
            minLines = minLines,
            keyboardOptions = keyboardOptions,
            isError = showError,
            shape = RoundedCornerShape(10.dp),
            colors = formFieldColors(),
        )
        if (showError) {
            Text(
                text = errorText.orEmpty(),
                modifier = Modifier.padding(top = 4.dp),
                color = TelneTecError,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Bold white heading of a form section or field. */
@Composable
fun SectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(bottom = 6.dp),
        color = Color.White,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Dimmed explanation under a [SectionTitle]. */
@Composable
fun FieldCaption(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(bottom = 8.dp),
        color = Color.White.copy(alpha = 0.6f),
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Thin rule between form sections. */
@Composable
fun FormDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 16.dp),
        color = Color.White.copy(alpha = 0.1f),
    )
}

/** The submission error in a red box; nothing while [message] is null. */
@Composable
fun ErrorBanner(message: String?) {
    // A null message composes nothing, so the banner takes no space.
    if (message == null) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(TelneTecError.copy(alpha = 0.15f))
            .border(1.dp, TelneTecError.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.ErrorOutline, contentDescription = null, tint = TelneTecError)
        Text(
            text = message,
            modifier = Modifier.padding(start = 8.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The form's main button. While [isSubmitting] it shows a spinner and [submittingLabel]; it is
 * enabled only when [isValid] and nothing is being submitted.
 */
@Composable
fun SubmitButton(
    label: String,
    submittingLabel: String,
    isSubmitting: Boolean,
    isValid: Boolean,
    onClick: () -> Unit,
) {
    // Disabled while submitting, so a second tap cannot send the form again, and also while the
    // caller reports the input as invalid.
    Button(
        onClick = onClick,
        enabled = isValid && !isSubmitting,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = TelneTecPrimary,
            contentColor = TelneTecOnPrimary,
            disabledContainerColor = TelneTecPrimary.copy(alpha = 0.3f),
            disabledContentColor = TelneTecOnPrimary.copy(alpha = 0.6f),
        ),
    ) {
        // While submitting, the spinner and submittingLabel take the place of label.
        if (isSubmitting) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = TelneTecOnPrimary,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
            Text(submittingLabel, fontWeight = FontWeight.SemiBold)
        } else {
            Text(label, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Red outlined delete button of the edit forms; disabled with a spinner while [isDeleting]. */
@Composable
fun DeleteButton(
    label: String,
    isDeleting: Boolean,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = !isDeleting,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, TelneTecError.copy(alpha = 0.6f)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = TelneTecError),
    ) {
        if (isDeleting) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = TelneTecError,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(label)
    }
}

/**
 * A titled picker over [options] (value to label). Shows the label of [selected], or the raw
 * value when no option has it; [onSelect] gets the picked value.
 */
@Composable
fun DropdownField(
    label: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    // Open state of the menu; picking an item and dismissing both close it.
    var expanded by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        SectionTitle(label)
        // The Box anchors the menu to the row, so it opens at the field.
        Box {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.Black.copy(alpha = 0.6f))
                    .border(1.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(10.dp))
                    .clickable { expanded = true }
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The shown text comes from the first option whose value equals selected. With the
                // option "de" to "German" and selected "de", it shows German; a selected "fr" that
                // no option has shows as fr.
                Text(
                    text = options.firstOrNull { it.first == selected }?.second ?: selected,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                )
                Icon(Icons.Default.ArrowDropDown, contentDescription = null, tint = Color.White.copy(alpha = 0.6f))
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Each item closes the menu before reporting its value, and a tick marks every
                // option whose value equals selected.
                options.forEach { (value, optionLabel) ->
                    DropdownMenuItem(
                        text = { Text(optionLabel) },
                        onClick = {
                            expanded = false
                            onSelect(value)
                        },
                        trailingIcon = if (value == selected) {
                            { Icon(Icons.Default.Check, contentDescription = null, tint = TelneTecPrimary) }
                        } else {
                            null
                        },
                    )
                }
            }
        }
    }
}

// ── Pickers ──

/**
 * Bottom sheet listing the locations from [fetchLocations] with a search over name and address;
 * tapping one calls [onSelect] and closes the sheet. [selectedId] is ticked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SingleLocationPickerSheet(
    title: String,
    emptyMessage: String,
    fetchLocations: suspend () -> List<APILocation>,
    selectedId: String?,
    onSelect: (APILocation) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // null means still loading and an empty list means loaded with no locations; the when below
    // tells these apart.
    var locations by remember { mutableStateOf<List<APILocation>?>(null) }
    // Holds the load failure text; once set, it replaces the list.
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }

    // Keyed on Unit, so the fetch runs once each time the sheet enters the composition; typing a
    // query only filters what was already loaded.
    LaunchedEffect(Unit) {
        try {
            locations = fetchLocations()
        } catch (e: Exception) {
            // Any exception becomes a message through errorMessage, with the unknown-error string
            // as the fallback.
            error = e.errorMessage(context.getString(R.string.error_unknown))
        }
    }

    // skipPartiallyExpanded opens the sheet fully at once instead of stopping half way.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = TelneTecSurface,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Text(
                text = title,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            TelneTecSearchBar(
                query = query,
                onQueryChange = { query = it },
                placeholder = stringResource(R.string.form_search_locations),
                modifier = Modifier.padding(vertical = 10.dp),
            )
            // Read into a local val so the filter and the null checks below all work on the same
            // value.
            val all = locations
            // The filter reruns on every recomposition. A blank query keeps every location;
            // otherwise the trimmed query must occur in the name or the address, ignoring case, so
            // " main " matches a name of "Main Street". A location without an address can match
            // only by name.
            val shown = all?.filter {
                query.isBlank() || it.name.contains(query.trim(), ignoreCase = true) ||
                    it.address?.contains(query.trim(), ignoreCase = true) == true
            }
            when {
                // Order matters. A load error wins over everything, then null means still loading,
                // then an empty result shows emptyMessage, which covers both having no locations
                // and having no match for the query.
                error != null -> Text(error ?: "", color = TelneTecError, style = MaterialTheme.typography.bodySmall)
                shown == null -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(24.dp),
                    color = TelneTecPrimary,
                )
                shown.isEmpty() -> Text(
                    text = emptyMessage,
                    modifier = Modifier.padding(vertical = 24.dp),
                    color = Color.White.copy(alpha = 0.6f),
                )
                else -> LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    // Item keys are the location ids, so ids must be unique within the list,
                    // because LazyColumn rejects duplicate keys. A tap reports the location first
                    // and then closes the sheet through onDismiss.
                    items(shown, key = { it.id }) { location ->
                        PickerRow(
                            title = location.name,
                            subtitle = location.address,
                            checked = location.id == selectedId,
                            onClick = {
                                onSelect(location)
                                onDismiss()
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.size(24.dp))
        }
    }
}

/** One row of the pickers: a title, an optional dimmed subtitle and a tick when [checked]. */
@Composable
internal fun PickerRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // When enabled is false, the row ignores taps and its title is dimmed; the caller decides
    // which rows are disabled.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = if (enabled) Color.White else Color.White.copy(alpha = 0.4f))
            // A null, empty or blank subtitle adds no second line.
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = Color.White.copy(alpha = 0.5f), style = MaterialTheme.typography.bodySmall)
            }
        }
        if (checked) Icon(Icons.Default.Check, contentDescription = null, tint = TelneTecPrimary)
    }
}

/**
 * The category tree for the forms' category sections, loaded once (`GET /categories/tree`).
 * Returns the root nodes and whether they are still loading; a failed load gives no nodes.
 */
@Composable
fun rememberCategoryTree(): Pair<List<CategoryNode>, Boolean> {
    // Both values start as no nodes and loading, so the first frame shows the spinner in
    // CategoryPicker.
    var nodes by remember { mutableStateOf<List<CategoryNode>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        // Runs once per entry into the composition. Any failure of the request or of the tree
        // build yields an empty list, so callers see a failed load the same way as a tree with no
        // categories.
        nodes = runCatching { buildCategoryTree(ServiceLocator.categoryService.getCategoryTree()) }
            .getOrDefault(emptyList())
        // loading turns false after success and failure alike.
        loading = false
    }
    // The first value is the root nodes; the second stays true until the load has ended.
    return nodes to loading
}

// ── Helpers without UI ──

/** The text to show for a failed form action: see [userFacingMessage]. */
internal fun errorMessage(e: Throwable, fallback: String): String = userFacingMessage(e, fallback)

/** Extension form of [errorMessage], for call sites that read `e.errorMessage(...)`. */
@JvmName("errorMessageOf")
internal fun Throwable.errorMessage(fallback: String): String = errorMessage(this, fallback)

/** Comma-separated tags as a trimmed list without blanks; null when there are none. */
fun tagsToList(tags: String): List<String>? =
    tags.split(",").map { it.trim() }.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }

/** An ISO timestamp as a local date-time in the device's zone; null when absent or unparseable. */
fun isoToLocalDateTime(iso: String?): LocalDateTime? =
    DateUtils.parseIso(iso)?.let { LocalDateTime.ofInstant(it, ZoneId.systemDefault()) }

/** A local date-time, taken in the device's zone, as the ISO timestamp the backend reads. */
fun localDateTimeToIso(value: LocalDateTime): String =
    DateUtils.formatIso(value.atZone(ZoneId.systemDefault()).toInstant())

/**
 * The categories section of the place and product forms: a spinner while the tree loads, the tree
 * with the form's selection, or a line saying there are no categories.
 */
@Composable
internal fun CategoryPicker(
    loading: Boolean,
    categoryNodes: List<CategoryNode>,
    selectedIds: Set<String>,
    onChange: (Set<String>) -> Unit,
) {
    SectionTitle(stringResource(R.string.form_categories))
    // loading is checked first, so the spinner shows even if nodes are passed at the same time. An
    // empty list after loading shows the no-categories line.
    when {
        loading -> Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
            Text(
                stringResource(R.string.form_loading_categories),
                modifier = Modifier.padding(start = 8.dp),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Toggling removes an id that is in the set and adds any other, so {a, b} toggled on b
        // becomes {a}, and toggled on c becomes {a, b, c}. The new set only goes out through
        // onChange; the tree shows it once the caller passes it back as selectedIds.
        categoryNodes.isNotEmpty() -> CategoryTreeView(
            nodes = categoryNodes,
            selectedIds = selectedIds,
            onToggle = { id ->
                onChange(if (id in selectedIds) selectedIds - id else selectedIds + id)
            },
        )
        else -> Text(
            stringResource(R.string.form_no_categories_available),
            color = Color.White.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
