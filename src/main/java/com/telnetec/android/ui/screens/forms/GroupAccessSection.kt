/*
 * Edits which of the caller's groups may access an event, post or place, and writes the changes
 * back. Each option list gives one kind of entity its levels, and its first entry is the level a
 * newly added group gets. GroupAccessSection changes a shared SnapshotStateList of grants through
 * GrantRow and GroupPickerSheet without touching the server. loadGroupGrants fills the starting
 * list from each of the caller's groups. saveGroupAccessDiff later compares that list with the
 * edited one and calls the grant and revoke callbacks.
 */
package com.telnetec.android.ui.screens.forms

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.model.EntityAccessGrant
import com.telnetec.android.data.model.EventAccessLevel
import com.telnetec.android.data.model.GroupAccessGrant
import com.telnetec.android.data.model.PostAccessLevel
import com.telnetec.android.ui.components.TelneTecSearchBar
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.telnetec.android.ui.theme.TelneTecSurface

/** The levels a group can be given on an event. */
val eventAccessLevelOptions: List<AccessLevelOption> =
    EventAccessLevel.entries.map { AccessLevelOption(it.id, it.displayName, it.description, it.isManageLevel) }

/** The levels a group can be given on a post. */
val postAccessLevelOptions: List<AccessLevelOption> =
    PostAccessLevel.entries.map { AccessLevelOption(it.id, it.displayName, it.description, it.isManageLevel) }

/** The levels a group can be given on a place; `create_events` lets members add events there. */
val locationAccessLevelOptions: List<AccessLevelOption> = listOf(
    AccessLevelOption("view", "View", "Members can view this place", false),
    AccessLevelOption("create_events", "Create events", "Members can add events at this place", false),
    AccessLevelOption("manage", "Manage", "Members can edit this place", true),
)

/**
 * The groups that may see or manage the entity: each grant with its level and a remove button,
 * and "add group", which picks from the caller's groups. Edits stay in [grants] until saved.
 */
@Composable
fun GroupAccessSection(
    grants: SnapshotStateList<GroupAccessGrant>,
    accessLevelOptions: List<AccessLevelOption>,
    isLoading: Boolean,
    error: String?,
) {
    // showPicker lives in this composable, so the sheet and its fetched group list leave
    // composition when the sheet closes and load afresh when it reopens.
    var showPicker by remember { mutableStateOf(false) }

    SectionTitle(stringResource(R.string.form_group_access))
    FieldCaption(stringResource(R.string.form_group_access_caption))
    // At most one status line is shown. Loading wins over error, and the empty note shows only
    // when neither applies. The grant rows below are drawn in every case.
    when {
        isLoading -> Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
            Text(
                stringResource(R.string.form_loading_group_access),
                modifier = Modifier.padding(start = 8.dp),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        error != null -> Text(error, color = TelneTecError, style = MaterialTheme.typography.bodySmall)
        grants.isEmpty() -> Text(
            stringResource(R.string.form_no_groups_have_access),
            color = Color.White.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Each row writes back by its index. A level change replaces the grant with a copy, and a
    // removal shrinks the list, which recomposes the rows with new indices.
    grants.forEachIndexed { index, grant ->
        GrantRow(
            grant = grant,
            accessLevelOptions = accessLevelOptions,
            onLevelChange = { level -> grants[index] = grant.copy(accessLevel = level) },
            onRemove = { grants.removeAt(index) },
        )
    }
    Spacer(Modifier.size(8.dp))
    // The button is disabled while isLoading is true, so the picker can't open before the existing
    // grants are shown.
    OutlinedButton(onClick = { showPicker = true }, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
        Icon(Icons.Default.Add, contentDescription = null, tint = TelneTecPrimary)
        Text(stringResource(R.string.form_add_group), modifier = Modifier.padding(start = 8.dp), color = TelneTecPrimary)
    }

    // Adding a group does not close the sheet. addedGroupIds is rebuilt on the next composition,
    // so the group just added shows as already added.
    if (showPicker) {
        // A new grant takes the first option's value, for example view for a place, so the options
        // list must not be empty.
        GroupPickerSheet(
            addedGroupIds = grants.map { it.groupId }.toSet(),
            onAdd = { group ->
                grants.add(
                    GroupAccessGrant(
                        groupId = group.id,
                        groupTitle = group.title,
                        accessLevel = accessLevelOptions.first().value,
                    ),
                )
            },
            onDismiss = { showPicker = false },
        )
    }
}

/**
 * Draws one grant: the group title, the current level as a dropdown of every option, that level's
 * description and a remove button. Only the dropdown's open state is kept here; the chosen level
 * goes to onLevelChange.
 */
@Composable
private fun GrantRow(
    grant: GroupAccessGrant,
    accessLevelOptions: List<AccessLevelOption>,
    onLevelChange: (String) -> Unit,
    onRemove: () -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // level is null when the stored level is not among the options; the row then shows the raw
    // value and no description.
    val level = accessLevelOptions.firstOrNull { it.value == grant.accessLevel }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f).padding(vertical = 8.dp)) {
            Text(grant.groupTitle, color = Color.White, fontWeight = FontWeight.Medium)
            Box {
                Row(
                    modifier = Modifier.clickable { expanded = true }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Levels flagged isManage use the error color; all others use the primary
                    // color.
                    Text(
                        level?.label ?: grant.accessLevel,
                        color = if (level?.isManage == true) TelneTecError else TelneTecPrimary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Icon(Icons.Default.ArrowDropDown, contentDescription = null, tint = Color.White.copy(alpha = 0.6f))
                }
                // A pick closes the menu and then reports the value. Choosing the current level
                // still calls onLevelChange, which saveGroupAccessDiff later skips as unchanged.
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    accessLevelOptions.forEach { option ->
                        DropdownMenuItem(
                            text = {
                                Column {
                                    Text(option.label)
                                    Text(option.description, style = MaterialTheme.typography.bodySmall)
                                }
                            },
                            onClick = {
                                expanded = false
                                onLevelChange(option.value)
                            },
                        )
                    }
                }
            }
            level?.let {
                Text(it.description, color = Color.White.copy(alpha = 0.5f), style = MaterialTheme.typography.bodySmall)
            }
        }
        IconButton(onClick = onRemove, content = formCommonRemoveGroupIcon)
    }
}

/** Bottom sheet of the caller's groups, searchable; groups already added can't be picked again. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GroupPickerSheet(
    addedGroupIds: Set<String>,
    onAdd: (APIGroup) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // groups stays null while loading, and the when below shows a spinner for that.
    var groups by remember { mutableStateOf<List<APIGroup>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }

    // Keyed on Unit, the fetch runs once each time the sheet enters composition. A failure leaves
    // groups null and sets error, which takes precedence below.
    LaunchedEffect(Unit) {
        try {
            groups = ServiceLocator.groupService.fetchMemberGroups()
        } catch (e: Exception) {
            error = e.errorMessage(context.getString(R.string.community_failed_load_groups))
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = TelneTecSurface,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.form_select_groups),
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // Done only dismisses, since each pick has already gone through onAdd.
                TextButton(onClick = onDismiss, content = formCommonDoneButtonContent)
            }
            TelneTecSearchBar(
                query = query,
                onQueryChange = { query = it },
                placeholder = stringResource(R.string.form_search_groups),
                modifier = Modifier.padding(vertical = 10.dp),
            )
            // A blank query shows every group. Otherwise the trimmed query must appear in the
            // title, ignoring case; for example, " lab " matches "Photo Lab".
            val shown = groups?.filter { query.isBlank() || it.title.contains(query.trim(), ignoreCase = true) }
            when {
                // error is a delegated var and can't be smart-cast, so the elvis only satisfies
                // the type check.
                error != null -> Text(error ?: "", color = TelneTecError, style = MaterialTheme.typography.bodySmall)
                shown == null -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(24.dp),
                    color = TelneTecPrimary,
                )
                shown.isEmpty() -> Text(
                    stringResource(R.string.form_group_picker_empty),
                    modifier = Modifier.padding(vertical = 24.dp),
                    color = Color.White.copy(alpha = 0.6f),
                )
                else -> LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    // Rows are keyed by group id so they keep their identity while the filter
                    // changes.
                    items(shown, key = { it.id }) { group ->
                        val added = group.id in addedGroupIds
                        // Groups already added are shown checked but disabled, so onAdd is not
                        // called for them from this list.
                        PickerRow(
                            title = group.title,
                            subtitle = if (added) stringResource(R.string.form_already_added) else null,
                            checked = added,
                            enabled = !added,
                            onClick = { onAdd(group) },
                        )
                    }
                }
            }
            Spacer(Modifier.size(24.dp))
        }
    }
}

/**
 * The grants that the caller's groups hold on the entity [ownerId]. [fetch] lists the grants of
 * one group (`GET /groups/{id}/events|posts|locations`); only those on [ownerId] are kept.
 */
internal suspend fun loadGroupGrants(
    ownerId: String,
    fetch: suspend (groupId: String) -> List<EntityAccessGrant>,
): List<GroupAccessGrant> =
    ServiceLocator.groupService.fetchMemberGroups().flatMap { group ->
        fetch(group.id)
            .filter { it.entityId == ownerId }
            .map { GroupAccessGrant(id = it.id, groupId = group.id, groupTitle = group.title, accessLevel = it.accessLevel) }
    }

/**
 * Writes the difference between [original] and [desired] grants: groups no longer listed are
 * revoked, new groups are granted, and a changed level is revoked and granted again.
 */
internal suspend fun saveGroupAccessDiff(
    desired: List<GroupAccessGrant>,
    original: List<GroupAccessGrant>,
    grantAccess: suspend (groupId: String, accessLevel: String) -> Unit,
    revokeAccess: suspend (groupId: String) -> Unit,
) {
    // Revocations run first, for every original group that is no longer wanted.
    val desiredGroupIds = desired.map { it.groupId }.toSet()
    for (grant in original) {
        if (grant.groupId !in desiredGroupIds) revokeAccess(grant.groupId)
    }
    // If a group appears twice in original, associateBy keeps its last grant.
    val originalByGroup = original.associateBy { it.groupId }
    for (grant in desired) {
        val before = originalByGroup[grant.groupId]
        // Unchanged grants are skipped, so saving an untouched list makes no calls.
        if (before != null && before.accessLevel == grant.accessLevel) continue
        // A changed level is revoked before the new one is granted. For example, original G1 view
        // and G2 manage with desired G2 view and G3 view give: revoke G1, revoke G2, grant G2
        // view, grant G3 view.
        if (before != null) revokeAccess(grant.groupId)
        // Nothing is caught here, so the first failing call stops the remaining ones and reaches
        // the caller.
        grantAccess(grant.groupId, grant.accessLevel)
    }
}
