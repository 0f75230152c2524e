package com.telnetec.android.ui.screens.discover

import com.telnetec.android.data.SearchText
import com.telnetec.android.data.model.APICategory
import com.telnetec.android.data.model.KnowledgeContentBlock
import com.telnetec.android.ui.components.knowledgeArticleBlocks

/** Trailing characters an excerpt never ends on — punctuation hanging off a cut reads as broken. */
private const val EXCERPT_TRAILING = " ,;:–-"

/** The feed card's excerpt budget. */
const val KNOWLEDGE_EXCERPT_MAX = 120

/** Knowledge cards show when the knowledge kind is among the selected kinds. */
fun feedShowsKnowledgeCards(selected: Set<String>): Boolean = "knowledge" in selected

/**
 * The feed's GATE over the knowledge cards (pure, testable without a Compose rule): show
 * when the card type is off or the cards are loaded; otherwise an explicit LOADING or
 * ERROR state — empty `knowledgeCards` while the data is still loading must never
 * read as "there is no knowledge".
 */
fun knowledgeFeedGate(showsCards: Boolean, load: KnowledgeLoad): KnowledgeFeedGate = when {
    // With the card type off the load state is ignored, so a failed load never shows an error for
    // hidden cards.
    !showsCards || load == KnowledgeLoad.LOADED -> KnowledgeFeedGate.SHOW
    load == KnowledgeLoad.FAILED -> KnowledgeFeedGate.ERROR
    else -> KnowledgeFeedGate.LOADING
}

/**
 * Plain prose for a category: a typed article's text blocks flatten to their body text;
 * stored text passes through otherwise. Whitespace runs collapse to single spaces (leading
 * whitespace dropped) so an excerpt never carries paragraph newlines.
 */
fun knowledgePlainText(category: APICategory): String {
    // A non-null block list wins even with no text blocks, giving an empty string rather than the
    // stored text.
    val raw = category.knowledgeBlocks
        ?.filterIsInstance<KnowledgeContentBlock.Text>()
        ?.joinToString(" ") { it.text }
        ?: category.knowledgeText.orEmpty()

    // Single pass, no regex allocations: collapse whitespace runs.
    return buildString(raw.length) {
        var pendingSpace = false
        for (c in raw) {
            when {
                // Whitespace before the first character is dropped and trailing whitespace is
                // never flushed: "  a\n\n b " becomes "a b".
                c.isWhitespace() -> if (isNotEmpty()) pendingSpace = true
                else -> {
                    if (pendingSpace) {
                        append(' ')
                        pendingSpace = false
                    }
                    append(c)
                }
            }
        }
    }
}

/**
 * Cuts at the last space at or before the budget (raw cut when there is none), never
 * splitting a surrogate pair, and drops the punctuation hanging at the cut edge. Short text
 * (and the empty string) passes through untouched.
 */
fun knowledgeExcerpt(plainText: String): String {
    if (plainText.length <= KNOWLEDGE_EXCERPT_MAX) return plainText
    // Searches backwards from index 120, so a space there keeps exactly 120 characters; a space at
    // 95 keeps 95.
    val space = plainText.lastIndexOf(' ', KNOWLEDGE_EXCERPT_MAX)
    // A space at index 0 would give an empty excerpt, so it counts as no space.
    val cut = space.takeIf { it > 0 } ?: KNOWLEDGE_EXCERPT_MAX
    // Never split a surrogate pair: a raw cut landing just after a high surrogate steps back
    // over the whole pair.
    val safeCut = if (space <= 0 && plainText[cut - 1].isHighSurrogate()) cut - 1 else cut

    return plainText.substring(0, safeCut).trimEnd { it in EXCERPT_TRAILING }
}

/**
 * Knowledge rows for the feed, pure of Compose: the selected subtrees flattened
 * parent-first in pre-order (siblings by sort order), articleless categories dropped
 * (topic labels, not cards), and the keyword over title + body matching like search does —
 * EVERY word must appear (SearchText.matches). No selection means every category counts.
 */
fun knowledgeCards(
    categories: List<APICategory>,
    chosenCategoryIds: Set<String>,
    query: String,
): List<KnowledgeCard> {
    val byId = categories.associateBy(APICategory::id)
    // Orphans (parent absent from the loaded tree) fold under the root: a partial tree must
    // still show its cards instead of silently dropping them.
    val childrenByParent = categories.groupBy { c ->
        c.parentId?.takeIf(byId::containsKey)
    }
    val words = if (query.isBlank()) null else SearchText.words(query)
    val result = mutableListOf<KnowledgeCard>()
    // Each id is visited once, so repeated ids never yield duplicate cards.
    val seen = HashSet<String>()

    fun walk(parentId: String?, inSelection: Boolean) {
        for (category in childrenByParent[parentId].orEmpty().sortedBy(APICategory::sortOrder)) {
            if (!seen.add(category.id)) continue // orphan self-loop: visit once
            // Selection is inherited: choosing a category includes all its descendants.
            val within = inSelection || category.id in chosenCategoryIds
            if (within || chosenCategoryIds.isEmpty()) {
                if (knowledgeArticleBlocks(category).isNotEmpty()) {
                    val plain = knowledgePlainText(category)
                    if (words == null || SearchText.matches(words, listOf(category.title, plain))) {
                        result.add(KnowledgeCard(category.id, category.title, knowledgeExcerpt(plain)))
                    }
                }
            }
            // Descends even under unchosen or articleless categories, so a chosen descendant still
            // shows.
            walk(category.id, within)
        }
    }

    // The null key holds the roots together with the orphans.
    walk(null, inSelection = false)
    return result
}
