package com.telnetec.android.ui.screens.discover

/** A compact knowledge-category row for the discover feed — plain strings only, so the model
 * layer stays presentation-free. */
data class KnowledgeCard(
    val categoryId: String,
    val title: String,
    val excerpt: String,
)
