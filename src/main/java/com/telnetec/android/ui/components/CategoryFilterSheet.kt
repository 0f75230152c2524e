/*
 * Shows a modal bottom sheet for filtering by category, with a title row, optional caller content,
 * an optional favorites switch and a category tree. The category list is fetched once through
 * ServiceLocator's category service and kept in local state. Selection is not stored here: the
 * sheet reads selectedIds and reports every change as a whole new set through onSelectionChange,
 * so the caller must pass the updated set back in for the sheet to show it.
 */
package com.telnetec.android.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APICategory
import com.telnetec.android.ui.theme.TelneTecPrimary

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryFilterSheet(
    selectedIds: Set<String>,
    onSelectionChange: (Set<String>) -> Unit,
    onDismiss: () -> Unit,
    title: String = stringResource(R.string.filter),
    favoritesOnly: Boolean? = null,
    onFavoritesChange: ((Boolean) -> Unit)? = null,
    /** Optional content placed below the title row, above the favorites toggle. */
    content: (@Composable () -> Unit)? = null,
    /** Optional per-category tap callback, passed on to the tree view. */
    onCategoryClick: ((APICategory) -> Unit)? = null,
) {
    // Starts empty, so the tree has no nodes until the fetch finishes. remember keeps the list
    // across recompositions but not after the sheet leaves composition.
    val categories = remember { mutableStateOf<List<APICategory>>(emptyList()) }

    // The Unit key runs this once each time the sheet enters composition. Any failure is
    // swallowed, which leaves the list empty and the tree blank.
    LaunchedEffect(Unit) {
        try {
            categories.value = ServiceLocator.categoryService.getCategoryTree(nonempty = true)
        } catch (_: Throwable) {}
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Title row with clear button
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    modifier = Modifier.weight(1f),
                )
                // Clear appears only while something is selected. It reports an empty set instead
                // of changing any local state.
                if (selectedIds.isNotEmpty()) {
                    TextButton(onClick = { onSelectionChange(emptySet()) }) {
                        Text("Clear", color = Color.White)
                    }
                }
            }

            content?.invoke()

            // The row needs both values, one for the checked state and one to report toggles. If
            // either is null, the row is left out.
            if (favoritesOnly != null && onFavoritesChange != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.favorites_only),
                        color = Color.White,
                        modifier = Modifier.weight(1f),
                    )
                    Switch(
                        checked = favoritesOnly,
                        onCheckedChange = onFavoritesChange,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = TelneTecPrimary,
                        ),
                    )
                }
            }

            // The tree is rebuilt from the current list on every recomposition.
            val tree = buildCategoryTree(categories.value)
            // A tap toggles membership in the caller's set. With {a, b} selected, tapping b
            // reports {a} and tapping c reports {a, b, c}. onCategoryClick is passed on as
            // onSelect.
            CategoryTreeView(
                nodes = tree,
                selectedIds = selectedIds,
                onToggle = { id ->
                    val newSelection = if (id in selectedIds) selectedIds - id else selectedIds + id
                    onSelectionChange(newSelection)
                },
                modifier = Modifier.padding(bottom = 32.dp),
                onSelect = onCategoryClick,
            )
        }
    }
}
