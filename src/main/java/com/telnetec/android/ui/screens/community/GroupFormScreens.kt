/*
 * Builds the create-group and edit-group screens on one shared form. CreateGroupScreen passes
 * empty initial values and a create call. EditGroupScreen first loads the group by id, showing an
 * error or loading view until it arrives, then passes the group's values and an update call.
 * GroupForm keeps every field in remembered state and loads the category tree and parent-group
 * choices once. On submit it hands a snapshot of the fields, plus setters for its error and saving
 * flags, to submitGroupForm inside a coroutine. VisibilityOption draws one of the two selectable
 * public/private cards.
 */
package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.Session
import com.telnetec.android.data.model.APICategory
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.model.GroupRequest
import com.telnetec.android.data.model.ParentGroupChange
import com.telnetec.android.data.model.Visibility
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.ui.components.CategoryTreeView
import com.telnetec.android.ui.components.ErrorView
import com.telnetec.android.ui.components.LoadingView
import com.telnetec.android.ui.components.buildCategoryTree
import com.telnetec.android.ui.screens.messaging.CircleIconButton
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecCardBackground
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.launch

/** Group create and edit screens. */
@Composable
fun CreateGroupScreen(navController: NavController) {
    // Create mode starts every field blank or empty, with public visibility and no parent group,
    // and routes the submit to createGroup.
    GroupForm(
        navController = navController,
        screenTitle = stringResource(R.string.community_create_group),
        actionLabel = stringResource(R.string.tab_create),
        initialTitle = "",
        initialDescription = "",
        initialVisibility = Visibility.PUBLIC,
        initialTags = "",
        initialCategoryIds = emptySet(),
        initialParentGroupId = null,
        onSubmit = { body, change -> ServiceLocator.groupService.createGroup(body, change) },
    )
}

/**
 * Loads the group to edit, lets the user retry after a failure, and builds the form only once the
 * group is available.
 */
@Composable
fun EditGroupScreen(navController: NavController, groupId: String) {
    // The context is read during composition so the effect below can resolve the fallback error
    // string.
    val context = LocalContext.current
    var group by remember { mutableStateOf<APIGroup?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // This acts only as a restart trigger for the effect; bumping it from 0 to 1 reruns the fetch.
    var loadKey by remember { mutableStateOf(0) }

    // Runs on first composition and again each time loadKey changes.
    LaunchedEffect(loadKey) {
        try {
            // A successful fetch does not clear error; the retry handler clears it before bumping
            // loadKey.
            group = ServiceLocator.groupService.fetchGroup(groupId)
        } catch (e: Exception) {
            // userFacingMessage receives the generic load-failure string as its fallback text.
            error = e.userFacingMessage(context.getString(R.string.community_failed_load_group))
        }
    }

    when {
        // Error is checked before group, so a failed load shows the error view even though group
        // is still null.
        error != null -> {
            Box(
                modifier = Modifier.fillMaxSize().background(TelneTecBackground),
                contentAlignment = Alignment.TopStart,
            ) {
                // Retry clears the error first, so the next composition falls into the loading
                // branch while the fetch reruns.
                ErrorView(error!!) { error = null; loadKey++ }
            }
        }
        group == null -> {
            Box(
                modifier = Modifier.fillMaxSize().background(TelneTecBackground),
                contentAlignment = Alignment.TopStart,
            ) {
                LoadingView()
            }
        }
        else -> {
            // Non-null here because the previous branch handles null.
            val g = group!!
            // GroupForm is composed only after the group has loaded, so its remembered state
            // starts from real values; nullable description and tags become empty strings, and
            // categories become a set of ids. The group's own id goes to excludeGroupId, and the
            // submit is routed to updateGroup for that id.
            GroupForm(
                navController = navController,
                screenTitle = stringResource(R.string.community_edit_group),
                actionLabel = stringResource(R.string.action_save),
                initialTitle = g.title,
                initialDescription = g.description ?: "",
                initialVisibility = g.visibility,
                initialTags = g.tags ?: "",
                initialCategoryIds = g.categories?.map { it.id }?.toSet() ?: emptySet(),
                initialParentGroupId = g.parentGroupId,
                excludeGroupId = groupId,
                onSubmit = { body, change -> ServiceLocator.groupService.updateGroup(groupId, body, change) },
            )
        }
    }
}

/**
 * Shared form body: a header with back, title and submit action, then title, optional parent
 * group, description, visibility, tags, categories and an error line.
 */
@Composable
private fun GroupForm(
    navController: NavController,
    screenTitle: String,
    actionLabel: String,
    initialTitle: String,
    initialDescription: String,
    initialVisibility: Visibility,
    initialTags: String,
    initialCategoryIds: Set<String>,
    initialParentGroupId: String?,
    excludeGroupId: String? = null,
    onSubmit: suspend (GroupRequest, ParentGroupChange) -> Unit,
) {
    val context = LocalContext.current
    // The initial values are read only on first composition because remember has no keys, so later
    // changes to these parameters are ignored.
    var title by remember { mutableStateOf(initialTitle) }
    var description by remember { mutableStateOf(initialDescription) }
    var visibility by remember { mutableStateOf(initialVisibility) }
    var tags by remember { mutableStateOf(initialTags) }
    var selectedCategoryIds by remember { mutableStateOf(initialCategoryIds) }
    // Stays empty until the tree loads, so the category view first renders a tree built from an
    // empty list.
    var categories by remember { mutableStateOf<List<APICategory>>(emptyList()) }
    var parentGroupId by remember { mutableStateOf<String?>(initialParentGroupId) }
    // Stays empty until loaded, which keeps the parent selector hidden.
    var parentChoices by remember { mutableStateOf<List<GroupChoice>>(emptyList()) }
    // While true, the header shows a spinner in place of the submit button.
    var saving by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<GroupFormError?>(null) }
    val scope = rememberCoroutineScope()

    // Runs once for the lifetime of this form. Each load sits in its own runCatching, so a
    // category failure does not block the parent list; a failure leaves that list empty and shows
    // no message.
    LaunchedEffect(Unit) {
        runCatching { categories = ServiceLocator.categoryService.getCategoryTree() }
        runCatching {
            // With no signed-in user, isAdmin is false.
            val viewer = Session.currentUser
            val isAdmin = viewer?.isAdmin == true
            // The literal "none" is passed as the parentGroupId argument to fetchGroups.
            val response = ServiceLocator.groupService.fetchGroups(parentGroupId = "none")
            val selectable = selectableParentGroups(response, isAdmin, excludeGroupId)
            // A null-id "none" entry is always first. For example, two selectable groups give
            // three choices, so a size above one means at least one real parent exists.
            parentChoices = listOf(GroupChoice(null, context.getString(R.string.community_parent_none)))
                .plus(selectable.map { GroupChoice(it.id, it.title) })
        }
    }

    // One colour set shared by the title, description and tags fields.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        cursorColor = TelneTecPrimary,
        focusedBorderColor = TelneTecPrimary,
        unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
        focusedLabelColor = TelneTecPrimary,
        unfocusedLabelColor = Color.White.copy(alpha = 0.5f),
    )

    Column(
        modifier = Modifier.fillMaxSize().background(TelneTecBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Going back pops the screen without saving.
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) {
                navController.popBackStack()
            }
            Text(
                screenTitle,
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f).padding(start = 12.dp),
            )
            // Swapping the button for a spinner removes the submit control while a save is in
            // flight.
            if (saving) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = TelneTecPrimary, strokeWidth = 2.dp)
            } else {
                // saving and errorMessage change before the coroutine starts, so the spinner
                // appears and any old error disappears on the same tap. submitGroupForm receives
                // the field values as they stand at the tap, plus lambdas through which it reports
                // an error and resets saving.
                TextButton(
                    onClick = {
                        saving = true
                        errorMessage = null
                        scope.launch {
                            submitGroupForm(
                                onSubmit = onSubmit,
                                navController = navController,
                                context = context,
                                title = title,
                                description = description,
                                visibility = visibility,
                                tags = tags,
                                selectedCategoryIds = selectedCategoryIds,
                                parentGroupId = parentGroupId,
                                errorMessage = { errorMessage = it },
                                saving = { saving = it },
                            )
                        }
                    },
                    enabled = title.isNotBlank(),
                ) {
                    // The label colour follows the same non-blank title rule as enabled.
                    Text(
                        actionLabel,
                        color = if (title.isNotBlank()) TelneTecPrimary else Color.White.copy(alpha = 0.3f),
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Title input passes through capCodePoints. afterEdit receives GroupTextField.TITLE to
            // produce the next error state, and a null error stays null.
            OutlinedTextField(
                value = title,
                onValueChange = { title = capCodePoints(it); errorMessage = errorMessage?.afterEdit(GroupTextField.TITLE) },
                label = { Text(stringResource(R.string.community_title_label)) },
                placeholder = { Text(stringResource(R.string.community_required)) },
                singleLine = true,
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth(),
            )

            // Hidden unless a real group is available besides the "none" entry.
            if (parentChoices.size > 1) {
                GroupSelectField(
                    label = stringResource(R.string.community_parent_group),
                    options = parentChoices,
                    selected = parentGroupId,
                    onSelected = { parentGroupId = it },
                )
            }

            // Unlike title and tags, description is neither capped nor passed to afterEdit.
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                label = { Text(stringResource(R.string.community_description)) },
                placeholder = { Text(stringResource(R.string.community_optional)) },
                minLines = 3,
                maxLines = 6,
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth(),
            )

            Column {
                Text(
                    stringResource(R.string.community_visibility),
                    color = Color.White,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Both cards compare against the same visibility state, so exactly one shows
                    // as selected.
                    VisibilityOption(
                        title = stringResource(R.string.community_public),
                        description = stringResource(R.string.community_public_description),
                        icon = Icons.Default.Public,
                        selected = visibility == Visibility.PUBLIC,
                        modifier = Modifier.weight(1f),
                    ) { visibility = Visibility.PUBLIC }
                    VisibilityOption(
                        title = stringResource(R.string.community_private),
                        description = stringResource(R.string.community_private_description),
                        icon = Icons.Default.Lock,
                        selected = visibility == Visibility.PRIVATE,
                        modifier = Modifier.weight(1f),
                    ) { visibility = Visibility.PRIVATE }
                }
            }

            // Tags follow the same rule as the title: the value is capped and the error is updated
            // through afterEdit with the TAGS key.
            OutlinedTextField(
                value = tags,
                onValueChange = { tags = capCodePoints(it); errorMessage = errorMessage?.afterEdit(GroupTextField.TAGS) },
                label = { Text(stringResource(R.string.community_tags)) },
                placeholder = { Text(stringResource(R.string.community_optional)) },
                singleLine = true,
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth(),
            )

            Column {
                Text(
                    stringResource(R.string.community_categories),
                    color = Color.White,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
                // The tree is rebuilt from categories on every recomposition. A toggle swaps in a
                // new set: with {a}, toggling a gives {}, and toggling b gives {a, b}.
                CategoryTreeView(
                    nodes = buildCategoryTree(categories),
                    selectedIds = selectedCategoryIds,
                    onToggle = { id ->
                        selectedCategoryIds = if (id in selectedCategoryIds) selectedCategoryIds - id else selectedCategoryIds + id
                    },
                    modifier = Modifier.padding(top = 8.dp),
                )
            }

            // Any submit or validation error appears at the bottom of the scrolled form.
            errorMessage?.let { message ->
                Text(message.text, color = TelneTecError, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.size(32.dp))
        }
    }
}

/**
 * A tappable card whose background, icon tint and title colour switch to the primary colour when
 * selected.
 */
@Composable
private fun VisibilityOption(
    title: String,
    description: String,
    icon: ImageVector,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onSelect: () -> Unit,
) {
    // Clip comes before background so the fill follows the rounded corners. Clickable comes before
    // padding so the whole card, padding included, takes the tap.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) TelneTecPrimary.copy(alpha = 0.15f) else TelneTecCardBackground)
            .clickable(onClick = onSelect)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description because the title text beside it names the
            // option.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (selected) TelneTecPrimary else Color.White.copy(alpha = 0.6f),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                title,
                color = if (selected) TelneTecPrimary else Color.White,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(
            description,
            color = Color.White.copy(alpha = 0.5f),
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
