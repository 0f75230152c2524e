/*
 * Draws the card types of the discover feed. Posts, events, places and products each map their
 * fields onto FeedCardFrame: an image id, a type chip, a title, an optional highlight line and a
 * list of text lines. Knowledge articles have no image and build their own column in the same
 * shape, padding and background. The compact flag runs through every card and chooses a smaller
 * image, tighter padding, a smaller title and fewer text lines.
 */
package com.telnetec.android.ui.screens.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.data.model.APIEvent
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.APIPost
import com.telnetec.android.data.model.APIProduct
import com.telnetec.android.data.model.DateUtils
import com.telnetec.android.ui.components.RemoteImage
import com.telnetec.android.ui.theme.TelneTecCardBackground
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.telnetec.android.ui.theme.TelneTecTextSecondary

/** A post as a feed card: its image, title, text and place; [compact] for grids and rows. */
@Composable
fun FeedPostCard(post: APIPost, compact: Boolean, onClick: () -> Unit) {
    // Posts have no highlight; listOfNotNull drops a missing description or place name before the
    // frame filters out blank ones.
    FeedCardFrame(
        imageId = post.primaryImage?.id,
        typeIcon = Icons.AutoMirrored.Filled.Article,
        typeLabel = stringResource(R.string.discover_type_chip_post),
        title = post.title,
        highlight = null,
        lines = listOfNotNull(post.description, post.locationName),
        compact = compact,
        onClick = onClick,
    )
}

/** An event as a feed card: happening now or upcoming, its start and its place. */
@Composable
fun FeedEventCard(event: APIEvent, compact: Boolean, onClick: () -> Unit) {
    // Happening-now is checked before upcoming, so an event that qualifies for both shows only
    // "happening now". Past events get no highlight.
    FeedCardFrame(
        imageId = event.primaryImage?.id,
        typeIcon = Icons.Default.CalendarMonth,
        typeLabel = stringResource(R.string.discover_type_chip_event),
        title = event.title,
        highlight = when {
            event.isHappeningNow -> stringResource(R.string.discover_happening_now)
            event.isUpcoming -> stringResource(R.string.discover_upcoming)
            else -> null
        },
        lines = listOfNotNull(DateUtils.formatDateTime(event.startTime), event.locationName),
        compact = compact,
        onClick = onClick,
    )
}

/** A place as a feed card: its name, address and description. */
@Composable
fun FeedLocationCard(location: APILocation, compact: Boolean, onClick: () -> Unit) {
    // The address and description become the text lines; either one is dropped when it is null or
    // blank.
    FeedCardFrame(
        imageId = location.primaryImage?.id,
        typeIcon = Icons.Default.Place,
        typeLabel = stringResource(R.string.discover_type_chip_place),
        title = location.name,
        highlight = null,
        lines = listOfNotNull(location.address, location.description),
        compact = compact,
        onClick = onClick,
    )
}

/** A product as a feed card: its price ("free" for giveaways, with the discount mark when on sale). */
@Composable
fun FeedProductCard(product: APIProduct, compact: Boolean, onClick: () -> Unit) {
    // A free product shows the free label instead of its formatted price.
    val price = if (product.isFree) stringResource(R.string.discover_free) else product.formattedPrice
    // On sale, the price and the discount label share one line, for example "20.00 · " followed by
    // the discount text; otherwise the price stands alone.
    FeedCardFrame(
        imageId = product.primaryImage?.id,
        typeIcon = Icons.Default.Sell,
        typeLabel = stringResource(R.string.discover_type_chip_product),
        title = product.title,
        highlight = if (product.isOnSale) "$price · ${stringResource(R.string.discover_discount_off)}" else price,
        lines = listOfNotNull(product.description),
        compact = compact,
        onClick = onClick,
    )
}

/** A knowledge article as a feed card: the category title, the excerpt and a "more" link. */
@Composable
fun FeedKnowledgeCard(card: KnowledgeCard, compact: Boolean, onClick: () -> Unit) {
    // This card has no image area and no frame, so shape, background, click and padding are set
    // here to match FeedCardFrame.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(TelneTecCardBackground)
            .clickable(onClick = onClick)
            .padding(if (compact) 10.dp else 14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Without an image, the chip sits inline at the top of the text rather than over a
        // picture.
        TypeChip(Icons.Default.School, stringResource(R.string.discover_content_type_knowledge))
        Text(
            card.title,
            color = Color.White,
            style = if (compact) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The excerpt gets three lines when compact and four otherwise, more than the one or two
        // lines the other cards allow.
        Text(
            card.excerpt,
            color = TelneTecTextSecondary,
            style = MaterialTheme.typography.bodySmall,
            maxLines = if (compact) 3 else 4,
            overflow = TextOverflow.Ellipsis,
        )
        // The "more" label is plain text; taps anywhere on the card go to onClick.
        Text(
            stringResource(R.string.discover_knowledge_card_more),
            color = TelneTecPrimary,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * The frame every item card shares: the image (a plain surface without one) with the type chip,
 * the title, an optional [highlight] line and the text [lines]; blank lines are left out.
 */
@Composable
private fun FeedCardFrame(
    imageId: String?,
    typeIcon: ImageVector,
    typeLabel: String,
    title: String,
    highlight: String?,
    lines: List<String>,
    compact: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(TelneTecCardBackground)
            .clickable(onClick = onClick),
    ) {
        // The image is 110 dp high when compact and 180 dp otherwise; the chip is drawn after it,
        // so it sits on top.
        Box(modifier = Modifier.fillMaxWidth().height(if (compact) 110.dp else 180.dp)) {
            RemoteImage(imageId, Modifier.fillMaxSize())
            // The Box aligns it top-left by default, with an 8 dp inset from the corner.
            TypeChip(typeIcon, typeLabel, Modifier.padding(8.dp))
        }
        Column(
            modifier = Modifier.padding(if (compact) 10.dp else 14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                title,
                color = Color.White,
                style = if (compact) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The highlight is shown in the primary color, directly under the title.
            highlight?.let {
                Text(it, color = TelneTecPrimary, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
            }
            // Each remaining line is cut with an ellipsis after one line when compact, or two
            // otherwise.
            lines.filter { it.isNotBlank() }.forEach {
                Text(
                    it,
                    color = TelneTecTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = if (compact) 1 else 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** The small dark pill naming an item's type. */
@Composable
private fun TypeChip(icon: ImageVector, label: String, modifier: Modifier = Modifier) {
    // A RoundedCornerShape of 50 percent rounds both ends fully, whatever the label's width.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(Color.Black.copy(alpha = 0.7f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label beside it already names the type.
        Icon(icon, contentDescription = null, tint = TelneTecPrimary, modifier = Modifier.size(14.dp))
        Text(label, color = Color.White, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 4.dp))
    }
}
