/*
 * A category tree node: a category plus its child nodes, empty for leaves.
 */
package com.telnetec.android.ui.components

import com.telnetec.android.data.model.APICategory

data class CategoryNode(val category: APICategory, val children: List<CategoryNode>)
