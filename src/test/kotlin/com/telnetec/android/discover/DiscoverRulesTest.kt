/*
 * Pins down the pure rules behind the discover feed by calling them with small fixed inputs and
 * comparing the results. The rules covered are: which content-type selections set the knowledge
 * query flag and show posts; how the knowledge gate turns a wanted flag and a load state into what
 * the screen shows; which categories become knowledge cards and how their excerpts are cut; how
 * search words and filters pick matches and empty states; how FeedOrder interleaves near and far
 * items; and how surroundings circles overlap. Each test builds its inputs inline and shares no
 * state with the others.
 */
package com.telnetec.android.discover

import com.telnetec.android.R
import com.telnetec.android.data.SearchText
import com.telnetec.android.data.model.APICategory
import com.telnetec.android.data.model.APIPost
import com.telnetec.android.ui.screens.discover.ExploreEmptyState
import com.telnetec.android.ui.screens.discover.FeedItem
import com.telnetec.android.ui.screens.discover.FeedOrder
import com.telnetec.android.ui.screens.discover.FeedSurroundings
import com.telnetec.android.ui.screens.discover.FeedSurroundings.Centres
import com.telnetec.android.ui.screens.discover.FeedSurroundings.Circle
import com.telnetec.android.ui.screens.discover.KnowledgeFeedGate
import com.telnetec.android.ui.screens.discover.KnowledgeLoad
import com.telnetec.android.ui.screens.discover.exploreEmptyState
import com.telnetec.android.ui.screens.discover.feedShowsPosts
import com.telnetec.android.ui.screens.discover.knowledgeCards
import com.telnetec.android.ui.screens.discover.knowledgeExcerpt
import com.telnetec.android.ui.screens.discover.knowledgeFeedGate
import com.telnetec.android.ui.screens.discover.knowledgeQueryFlag
import com.telnetec.android.ui.screens.discover.matches
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant

/**
 * The rules the discover feed rests on: content types, knowledge cards, search, ordering, surroundings.
 * Under Robolectric: FeedOrder's session seed asks the Kotlin runtime for a Random, which probes
 * android.os.Build, and outside the sandbox that probe breaks every later Robolectric test.
 */
@RunWith(RobolectricTestRunner::class)
class DiscoverRulesTest {
    @Test
    fun contentTypesDecideTheKnowledgeFlagAndThePosts() {
        // An empty selection and the knowledge-plus-post selection both leave the flag null; of
        // these cases, only knowledge with event sets it to true.
        assertNull(knowledgeQueryFlag(emptySet()))
        assertEquals(true, knowledgeQueryFlag(setOf("knowledge", "event")))
        assertNull(knowledgeQueryFlag(setOf("knowledge", "post")))
        // Posts show for an empty selection and for knowledge alone, but not for a selection of
        // event and product.
        assertTrue(feedShowsPosts(emptySet()))
        assertTrue(feedShowsPosts(setOf("knowledge")))
        assertFalse(feedShowsPosts(setOf("event", "product")))
    }

    @Test
    fun knowledgeGateNeverReadsALoadAsEmpty() {
        // A false first argument gives SHOW even after a failed load. With true, IDLE maps to
        // LOADING, FAILED to ERROR and LOADED to SHOW, so a load that hasn't finished never reads
        // as an empty feed.
        assertEquals(KnowledgeFeedGate.SHOW, knowledgeFeedGate(false, KnowledgeLoad.FAILED))
        assertEquals(KnowledgeFeedGate.LOADING, knowledgeFeedGate(true, KnowledgeLoad.IDLE))
        assertEquals(KnowledgeFeedGate.ERROR, knowledgeFeedGate(true, KnowledgeLoad.FAILED))
        assertEquals(KnowledgeFeedGate.SHOW, knowledgeFeedGate(true, KnowledgeLoad.LOADED))
    }

    @Test
    fun knowledgeCardsInheritTheSelectionSkipArticlelessAndNeedEveryWord() {
        val cats = listOf(
            APICategory(id = "trees", title = "Trees"),
            APICategory(id = "oak", title = "Oak", parentId = "trees", knowledgeText = "Oaks grow\n\n slowly."),
            APICategory(id = "birch", title = "Birch", knowledgeText = "Birches are pale."),
        )
        // Selecting the parent trees yields its child oak through parentId; trees itself has no
        // knowledgeText, so it gets no card.
        assertEquals(listOf("oak"), knowledgeCards(cats, setOf("trees"), "").map { it.categoryId })
        // With no selection, every category that has text is kept, in list order: oak, then birch.
        assertEquals(listOf("oak", "birch"), knowledgeCards(cats, emptySet(), "").map { it.categoryId })
        // Both words must match, regardless of case. The excerpt folds the blank line and
        // indentation of the text into single spaces.
        assertEquals("Oaks grow slowly.", knowledgeCards(cats, emptySet(), "oak SLOW").single().excerpt)
        // oak and pale each match a different card, and no card holds both, so nothing is
        // returned.
        assertTrue(knowledgeCards(cats, emptySet(), "oak pale").isEmpty())
        // Long text is cut at a space within the budget, without punctuation hanging at the cut.
        val excerpt = knowledgeExcerpt("word, ".repeat(40))
        // Forty repeats make 240 characters. The cut lands within 120, and the trailing comma and
        // space are dropped.
        assertTrue(excerpt.length <= 120 && excerpt.endsWith("word"))
    }

    @Test
    fun searchMatchesEveryWordWithoutAccentsAndEmptyStatesFollowFilters() {
        val post = FeedItem.Post(APIPost(id = "p", title = "Café Ørsted", description = "Fresh bread"))
        // cafe matches the accented title and BREAD matches the description, so accents and case
        // are folded and both fields are searched.
        assertTrue(post.matches(SearchText.words("cafe BREAD")))
        // cake appears nowhere, and one unmatched word fails the whole match.
        assertFalse(post.matches(SearchText.words("cafe cake")))
        // With a nonzero first argument and a query, both messages appear; a first argument of 0
        // drops the hint; 0 with an empty query switches to the no-content message and the
        // check-back hint.
        assertEquals(ExploreEmptyState(R.string.discover_no_content_matches_filters, R.string.discover_try_adjusting_filters), exploreEmptyState(1, "x"))
        assertEquals(ExploreEmptyState(R.string.discover_no_content_matches_filters, null), exploreEmptyState(0, "x"))
        assertEquals(ExploreEmptyState(R.string.discover_no_content_available, R.string.discover_check_back_later), exploreEmptyState(0, ""))
    }

    @Test
    fun feedOrderMixesThreeNearItemsToOneFarAndBackfills() {
        val now = Instant.parse("2025-01-01T00:00:00Z")
        val items = (1..6).map { "near$it" } + (1..3).map { "far$it" }
        // seed and now are fixed, and createdAt gives every item the same time, so the order is
        // reproducible run to run.
        val mixed = FeedOrder.mixed(items, { it.startsWith("near") }, seed = 7u, now = now, key = { it }, createdAt = { now })
        // With six near and three far items, near items come in runs of three, each followed by a
        // far one; the far item left over once near items run out is appended at the end.
        assertEquals(listOf(true, true, true, false, true, true, true, false, false), mixed.map { it.startsWith("near") })
        // Every input item appears in the mixed output.
        assertEquals(items.toSet(), mixed.toSet())
    }

    @Test
    fun surroundingsOverlapByRadiiAndOneCentreStaysOn() {
        // One degree of latitude is about 111.2 km, so 0.054° is about 6 km.
        val reader = listOf(Circle(52.0, 13.0, 5.0))
        // The centres are about 6 km apart, and radii 5 and 2 add up to more than that, so the
        // circles overlap.
        assertTrue(FeedSurroundings.inSurroundings(reader, listOf(Circle(52.054, 13.0, 2.0))))
        // With radius 0, the other circle is a point about 6 km off, outside the 5 km reader
        // circle.
        assertFalse(FeedSurroundings.inSurroundings(reader, listOf(Circle(52.054, 13.0, 0.0))))
        // An empty reader list gives false even for a circle on the same spot.
        assertFalse(FeedSurroundings.inSurroundings(emptyList(), listOf(Circle(52.0, 13.0, 0.0))))
        // Turning near-you off while home is off switches home on, so one centre stays on.
        assertEquals(Centres(nearYou = false, home = true), Centres(nearYou = true, home = false).nearYouToggled())
        // With both centres off, orBoth turns both on.
        assertEquals(Centres(nearYou = true, home = true), Centres(nearYou = false, home = false).orBoth())
    }
}
