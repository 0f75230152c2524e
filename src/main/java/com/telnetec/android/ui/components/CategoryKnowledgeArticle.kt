package com.telnetec.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest
import com.telnetec.android.R
import com.telnetec.android.data.model.APICategory
import com.telnetec.android.data.model.KnowledgeAuthorEntry
import com.telnetec.android.data.model.KnowledgeContentBlock
import com.telnetec.android.data.remote.ApiClient
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.telnetec.android.ui.theme.TelneTecSurfaceVariant

/** Test tag on each article text block. */
const val KNOWLEDGE_ARTICLE_TAG = "knowledge-article"

/** Test tag on the demo-notice segment. */
const val KNOWLEDGE_DEMO_NOTICE_TAG = "knowledge-demo-notice"

/** Test tag on each rendered image block. */
const val KNOWLEDGE_IMAGE_TAG = "knowledge-image"


/**
 * Resolves the ordered content blocks of a category knowledge article.
 *
 * Priority per content:
 *  1. Ordered `knowledgeBlocks` — interleaved text + image segments (image-capable).
 *  2. Else text-only `knowledgeText` — the legacy / fallback case.
 *
 * The author block (one `Author` per entry, then the institution line) is appended
 * LAST — in `knowledgeAuthors` order — and is fed by BOTH content paths. Blank text
 * is trimmed out. A non-blank demo notice wraps the whole article, before and after.
 */
internal fun knowledgeArticleBlocks(category: APICategory): List<KnowledgeBlock> {
    // A non-null knowledgeBlocks list wins even when it is empty, so knowledgeText is only used
    // when knowledgeBlocks is null. Text segments from the ordered list are used as-is; only the
    // knowledgeText fallback is trimmed and dropped when blank.
    val base = category.knowledgeBlocks?.map { block ->
        when (block) {
            is KnowledgeContentBlock.Text -> KnowledgeBlock.Article(block.text)
            is KnowledgeContentBlock.Image -> KnowledgeBlock.Image(block)
        }
    } ?: listOfNotNull(
        category.knowledgeText?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { KnowledgeBlock.Article(it) },
    )

    val authors = category.knowledgeAuthors
    val institutionText = category.knowledgeInstitutionText?.trim()
        ?.takeIf { it.isNotEmpty() }
    val demoNoticeText = category.knowledgeDemoNotice?.trim()
        ?.takeIf { it.isNotEmpty() }

    // The order is fixed: content first, then one Author per entry in list order, then at most one
    // institution line.
    val blocks = buildList<KnowledgeBlock> {
        addAll(base)
        // An empty knowledgeAuthors list adds nothing here. The institution line can still start
        // the sources section on its own.
        authors.forEach { add(KnowledgeBlock.Author(it)) }
        if (institutionText != null) {
            add(KnowledgeBlock.InstitutionText(institutionText))
        }
    }
    // Nothing to render when the article is empty (demo notice is wrapped, not added here).
    if (blocks.isEmpty()) return emptyList()
    // The same notice is placed at both ends. An article with only content and one author becomes
    // [DemoNotice, Article, Author, DemoNotice]. The trailing copy therefore follows the sources
    // lines.
    return if (demoNoticeText != null) {
        listOf(KnowledgeBlock.DemoNotice(demoNoticeText)) + blocks +
            KnowledgeBlock.DemoNotice(demoNoticeText)
    } else {
        blocks
    }
}

/**
 * Index of the first author/institution block, which starts the sources heading.
 * `null` when no author or institution line is present.
 */
internal fun knowledgeSourcesHeadingIndex(blocks: List<KnowledgeBlock>): Int? {
    // Author and institution blocks are only ever appended after the content, so the first match
    // marks where the content ends.
    val index = blocks.indexOfFirst {
        when (it) {
            is KnowledgeBlock.Author, is KnowledgeBlock.InstitutionText -> true
            else -> false
        }
    }
    // indexOfFirst returns -1 when nothing matches, which is mapped to null.
    return if (index >= 0) index else null
}

/**
 * Renders the knowledge article: a title, the interleaved text + image content,
 * and the sources section. Renders nothing when the article has no blocks.
 */
@Composable
fun CategoryKnowledgeArticle(
    category: APICategory,
    modifier: Modifier = Modifier,
) {
    val blocks = knowledgeArticleBlocks(category)
    // An article without blocks renders nothing, not even the title.
    if (blocks.isEmpty()) return

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.category_knowledge_title),
            color = TelneTecPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        // The sources heading is emitted once, directly above the first author or institution
        // block.
        val sourcesIndex = knowledgeSourcesHeadingIndex(blocks)
        blocks.forEachIndexed { index, block ->
            if (sourcesIndex != null && index == sourcesIndex) {
                Text(
                    text = stringResource(R.string.category_knowledge_sources_title),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            when (block) {
                is KnowledgeBlock.DemoNotice -> DemoNoticeBlock(block.text)
                is KnowledgeBlock.Article -> Text(
                    text = block.text,
                    modifier = Modifier.semantics { testTag = KNOWLEDGE_ARTICLE_TAG },
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                is KnowledgeBlock.Image -> KnowledgeImageBlock(block.image)
                is KnowledgeBlock.Author -> AuthorEntryBlock(block.entry)
                is KnowledgeBlock.InstitutionText -> Text(
                    text = block.text,
                    color = Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Renders only the category's demo notice, top-aligned. Renders nothing when the
 * article has no demo notice.
 */
@Composable
fun CategoryKnowledgeDemoNotice(category: APICategory, modifier: Modifier = Modifier) {
    // This takes the leading notice, since both copies are equal. A notice on a category with no
    // content, authors or institution line yields no blocks, so nothing renders here either.
    val notice = knowledgeArticleBlocks(category)
        .filterIsInstance<KnowledgeBlock.DemoNotice>()
        .firstOrNull() ?: return

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DemoNoticeBlock(notice.text)
    }
}

/**
 * The test tag sits on the full-width notice. DemoNoticeBlock is shared by the article and the
 * standalone notice, so both carry the same tag.
 */
@Composable
private fun DemoNoticeBlock(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .semantics { testTag = KNOWLEDGE_DEMO_NOTICE_TAG }
            .clip(RoundedCornerShape(10.dp))
            .background(TelneTecPrimary)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = Color.Black,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Opens a knowledge link via the given handler; links the handler rejects are ignored. */
fun openKnowledgeLink(handler: UriHandler, link: String) {
    // Only IllegalArgumentException is swallowed. Any other exception thrown by the handler
    // reaches the click caller.
    try {
        handler.openUri(link)
    } catch (_: IllegalArgumentException) {
        // Unusable link string — leave the row visually present but do nothing.
    }
}

/**
 * Renders one image block: the image loaded from [ApiClient.mediaDataUrl],
 * its optional caption, and its optional credit link.
 */
@Composable
private fun KnowledgeImageBlock(image: KnowledgeContentBlock.Image) {
    val uriHandler = LocalUriHandler.current
    val shape = RoundedCornerShape(10.dp)
    // The state is keyed on mediaId. When a different image is shown in the same slot, it restarts
    // from Empty and does not keep the previous Success or Error layout.
    var state by remember(image.mediaId) { mutableStateOf<AsyncImagePainter.State>(AsyncImagePainter.State.Empty) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .semantics { testTag = KNOWLEDGE_IMAGE_TAG },
            contentAlignment = Alignment.Center,
        ) {
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(ApiClient.mediaDataUrl(image.mediaId))
                    .crossfade(true)
                    .build(),
                contentDescription = image.caption,
                modifier = if (state is AsyncImagePainter.State.Success) {
                    Modifier.fillMaxWidth()
                } else {
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .background(TelneTecSurfaceVariant)
                },
                contentScale = ContentScale.FillWidth,
                onState = { state = it },
            )
            // The Box centres this icon over the placeholder. It is shown only on Error, not while
            // loading.
            if (state is AsyncImagePainter.State.Error) {
                Icon(
                    imageVector = Icons.Outlined.BrokenImage,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = Color.White.copy(alpha = 0.5f),
                )
            }
        }
        image.caption?.let {
            Text(
                text = it,
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Render the credit only when at least a name OR a link is present.
        val creditLabel = image.creditName ?: image.creditUrl
        if (creditLabel != null) {
            // The label falls back to the URL text when there is no name. The credit is clickable
            // and styled as a link only when a URL exists.
            val creditUrl = image.creditUrl
            Text(
                text = creditLabel,
                modifier = if (creditUrl != null) {
                    Modifier.clickable { openKnowledgeLink(uriHandler, creditUrl) }
                } else {
                    Modifier
                },
                color = if (creditUrl != null) TelneTecPrimary else Color.White.copy(alpha = 0.6f),
                textDecoration = if (creditUrl != null) TextDecoration.Underline else null,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Renders one structured author entry. Fields that are null are simply skipped;
 * the link renders underlined/primary and opens via the [UriHandler].
 */
@Composable
private fun AuthorEntryBlock(entry: KnowledgeAuthorEntry) {
    val uriHandler = LocalUriHandler.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // An empty authors list produces no name line. The remaining fields still render.
        if (entry.authors.isNotEmpty()) {
            Text(
                text = entry.authors.joinToString(", "),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        entry.lead?.let {
            Text(
                text = stringResource(R.string.category_knowledge_lead, it),
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        entry.department?.let {
            Text(
                text = it,
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        entry.institution?.let {
            Text(
                text = it,
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        entry.link?.let { link ->
            Text(
                text = link,
                modifier = Modifier.clickable { openKnowledgeLink(uriHandler, link) },
                color = TelneTecPrimary,
                textDecoration = TextDecoration.Underline,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
