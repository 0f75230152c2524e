/*
 * Turns a flat category list into a nested tree and draws it as an indented, collapsible list.
 * `buildCategoryTree` groups categories by parentId and recurses from the null-parent roots.
 * `CategoryTreeView` lays out one level as a Column of rows. Each row draws its children by
 * calling `CategoryTreeView` again with indent + 1 while it is expanded. Selection is owned by the
 * caller: `selectedIds` is passed down unchanged and rows only report ids through `onToggle`,
 * while each row keeps its own expanded flag.
 */
package com.telnetec.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnetec.android.data.model.APICategory
import com.telnetec.android.ui.theme.TelneTecPrimary

/*
 * Recursive category-tree builder plus a Compose view that renders the
 * tree. `selectedIds` is a multi-select Set; ancestors of a selected
 * category get a lighter highlight.
 */

/** Builds a parent→children tree from the flat [categories] list, children sorted by sortOrder. */
fun buildCategoryTree(categories: List<APICategory>): List<CategoryNode> {
    // Root categories are stored under the null key. A category whose parentId matches no category
    // id is never reached from the roots, so it is left out of the result.
    val byParent: MutableMap<String?, MutableList<APICategory>> = mutableMapOf()
    for (cat in categories) {
        byParent.getOrPut(cat.parentId) { mutableListOf() }.add(cat)
    }

    // Recurses one level per parent. For example, A(root, sortOrder 2), B(root, sortOrder 1) and
    // C(parent A) give [B[], A[C]].
    fun nodesFor(parentId: String?): List<CategoryNode> {
        val list = byParent[parentId] ?: emptyList()
        // `sortedBy` is stable, so siblings with equal sortOrder keep their input order.
        return list.sortedBy { it.sortOrder }.map { CategoryNode(it, nodesFor(it.id)) }
    }

    return nodesFor(null)
}

/**
 * Searches depth-first and stops at the first hit. The node's own id is not checked, only the ids
 * of its descendants.
 */
private fun hasSelectedDescendant(node: CategoryNode, selectedIds: Set<String>): Boolean =
    node.children.any { selectedIds.contains(it.category.id) || hasSelectedDescendant(it, selectedIds) }

/**
 * Category tree (with an extra per-row action when [onSelect] is non-null).
 * Selected rows are highlighted; unselected ancestors of a selected row get
 * a lighter highlight. Rows start collapsed. Tapping anywhere on a row
 * (except the disclosure chevron) calls [onToggle] with that node's id.
 */
@Composable
fun CategoryTreeView(
    nodes: List<CategoryNode>,
    selectedIds: Set<String>,
    onToggle: (String) -> Unit,
    modifier: Modifier = Modifier,
    indent: Int = 0,
    onSelect: ((APICategory) -> Unit)? = null,
) {
    Column(modifier = modifier) {
        nodes.forEach { node ->
            CategoryTreeRow(node, selectedIds, onToggle, indent, onSelect)
        }
    }
}

@Composable
private fun CategoryTreeRow(
    node: CategoryNode,
    selectedIds: Set<String>,
    onToggle: (String) -> Unit,
    indent: Int,
    onSelect: ((APICategory) -> Unit)?,
) {
    // Saved state keyed by the category id, starting collapsed, so each row remembers its own
    // expansion independently of its siblings.
    var expanded by rememberSaveable(node.category.id) { mutableStateOf(false) }
    val isLeaf = node.children.isEmpty()
    val isSelected = selectedIds.contains(node.category.id)
    // This is false for selected rows and for leaves. The stronger selected style therefore wins,
    // and leaves skip the subtree walk.
    val onSelectedPath = !isSelected && !isLeaf && hasSelectedDescendant(node, selectedIds)

    // For example, an unselected parent of a selected grandchild gets a 0.06 tint, and the
    // grandchild itself gets 0.15.
    val rowBg = when {
        isSelected -> TelneTecPrimary.copy(alpha = 0.15f)
        onSelectedPath -> TelneTecPrimary.copy(alpha = 0.06f)
        else -> Color.Transparent
    }

    // The indent padding comes before `clip`/`background`, so the indent stays outside the tinted
    // shape. The inner padding comes after `clickable`, so the whole padded area is tappable.
    // Indent 2 gives 32dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = (indent * 16).dp, top = 2.dp, bottom = 2.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(rowBg)
            .clickable { onToggle(node.category.id) }
            .padding(horizontal = 6.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!isLeaf) {
            // The IconButton handles its own taps, so pressing the chevron changes expansion
            // without calling `onToggle`.
            IconButton(onClick = { expanded = !expanded }, modifier = Modifier.size(24.dp)) {
                Icon(
                    imageVector = if (expanded) Icons.Default.ExpandMore else Icons.Default.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = (if (onSelectedPath) TelneTecPrimary else Color.White).copy(alpha = 0.6f),
                )
            }
        } else {
            // Same 24dp width as the chevron button, so leaf titles line up with sibling branch
            // titles.
            Spacer(Modifier.size(24.dp))
        }
        Spacer(Modifier.size(6.dp))
        Text(
            text = node.category.title,
            modifier = Modifier.weight(1f),
            color = when {
                isSelected -> TelneTecPrimary
                onSelectedPath -> TelneTecPrimary.copy(alpha = 0.6f)
                else -> Color.White
            },
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (onSelect != null) {
            // Passes the whole category rather than its id, and does not call `onToggle`.
            IconButton(onClick = { onSelect(node.category) }, modifier = Modifier.size(32.dp)) {
                Icon(
                    imageVector = Icons.Default.AddCircleOutline,
                    contentDescription = "Set goal at this category",
                    tint = TelneTecPrimary,
                )
            }
        }
    }

    // Children are composed only while their parent row is expanded, so rows under a collapsed
    // parent are not drawn at all.
    if (!isLeaf && expanded) {
        CategoryTreeView(
            nodes = node.children,
            selectedIds = selectedIds,
            onToggle = onToggle,
            indent = indent + 1,
            onSelect = onSelect,
        )
    }
}
