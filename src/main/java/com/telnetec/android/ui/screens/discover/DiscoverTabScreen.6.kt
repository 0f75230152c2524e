package com.telnetec.android.ui.screens.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.data.SearchText
import com.telnetec.android.ui.theme.TelneTecPrimary

// Shown on its own full-width row below the two-column grid of the other options.
private val knowledgeContentTypeOption = ContentTypeOption(
    "knowledge",
    R.string.discover_content_type_knowledge,
    Icons.Default.School,
)

// Corner size in percent of the chip's shorter side.
private val ContentTypeChipCorner = 50
/**
 * Used for both row and column spacing, so gaps in the grid stay even.
 */
private val ContentTypeChipGap = 8.dp

/**
 * Holds no state: the caller owns selectedTypes and must update it in onToggle, or chips never
 * change.
 */
@Composable
fun ContentTypeGrid(
    selectedTypes: Set<String>,
    onToggle: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(ContentTypeChipGap),
        horizontalAlignment = Alignment.Start,
    ) {
        // chunked(2) leaves a one-chip last row when the count is odd, and that lone weighted chip
        // then stretches to the full row width.
        contentTypeOptions.chunked(2).forEach { rowOptions ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ContentTypeChipGap),
                verticalAlignment = Alignment.Top,
            ) {
                rowOptions.forEach { option ->
                    ContentTypeChip(
                        option = option,
                        selected = option.key in selectedTypes,
                        onClick = { onToggle(option.key) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        // Always drawn last and full width, outside the pairing above, but toggled through the
        // same onToggle with its own key.
        ContentTypeChip(
            option = knowledgeContentTypeOption,
            selected = knowledgeContentTypeOption.key in selectedTypes,
            onClick = { onToggle(knowledgeContentTypeOption.key) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun ContentTypeChip(
    option: ContentTypeOption,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The label fills the chip and is centred on one line, so long text is cut with an ellipsis
    // instead of wrapping.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Text(
                text = stringResource(option.labelRes),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        leadingIcon = {
            Icon(
                imageVector = option.icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        },
        modifier = modifier,
        shape = RoundedCornerShape(ContentTypeChipCorner),
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = TelneTecPrimary,
            selectedLabelColor = Color.Black,
            selectedLeadingIconColor = Color.Black,
            labelColor = Color.White.copy(alpha = 0.80f),
            iconColor = Color.White.copy(alpha = 0.80f),
        ),
    )
}

/**
 * Matching is delegated to SearchText over this item's searchFields().
 */
fun FeedItem.matches(words: List<String>): Boolean = SearchText.matches(words, searchFields())
