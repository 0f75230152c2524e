package com.telnetec.android.ui.screens.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.ui.components.mapOverlayAlpha
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlin.ranges.coerceAtMost

const val START_BANNER_TAG = "map_start_banner"

/** Color of the brand word at the top of the banner. */
val START_BANNER_BRAND_COLOR = TelneTecPrimary

/**
 * headlineSmall, bold — shared by the opening brand word and, scaled down
 * (see [startBannerClosingStyle]), by the closing paragraph.
 */
fun startBannerHeadlineStyle(typography: Typography): TextStyle =
    typography.headlineSmall.copy(fontWeight = FontWeight.Bold)

/**
 * Closing-paragraph style: the headline style with font size and line height
 * both scaled by [START_BANNER_CLOSING_SCALE].
 */
fun startBannerClosingStyle(typography: Typography): TextStyle =
    startBannerHeadlineStyle(typography).run {
        // With a 24sp headline, for example, the closing text is 21.12sp.
        copy(
            fontSize = fontSize * START_BANNER_CLOSING_SCALE,
            lineHeight = lineHeight * START_BANNER_CLOSING_SCALE,
        )
    }

// Scale of the closing paragraph relative to the headline.
const val START_BANNER_CLOSING_SCALE = 0.88f

// Upper bound for the font scale used inside the banner, so the headline
// does not grow without limit at large accessibility text sizes.
const val START_BANNER_MAX_FONT_SCALE = 1.5f

// Clamps the system font scale to START_BANNER_MAX_FONT_SCALE.
fun startBannerFontScale(systemFontScale: Float) =
    systemFontScale.coerceAtMost(START_BANNER_MAX_FONT_SCALE)

/**
 * The opening banner: a tap-to-dismiss dimmed overlay, shown while [state]
 * is visible and no selection is active.
 */
@Composable
fun StartBannerSlot(
    selectionActive: Boolean,
    state: StartBannerState = StartBannerSession.state,
) {
    // Once a selection becomes active, the banner is dismissed for good.
    LaunchedEffect(selectionActive) {
        // Dismissing from an effect keeps the state write out of composition.
        if (selectionActive) state.dismiss()
    }

    // Checking selectionActive here hides the banner in the very composition where the selection
    // turns on; the dismiss in the effect only runs after that composition is applied.
    if (state.isVisible && !selectionActive) {
        StartBanner(onDismiss = state::dismiss)
    }
}

@Composable
private fun StartBanner(onDismiss: () -> Unit) {
    val baseDensity = LocalDensity.current
    // Computed from the system font scale before the capped density below is provided, so the cap
    // does not reach this value.
    val dimAlpha = mapOverlayAlpha(0.85f, baseDensity.fontScale)
    // Same density, but with the font scale capped for this subtree only.
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = baseDensity.density,
            fontScale = startBannerFontScale(baseDensity.fontScale),
        ),
    ) {
        // Text in the card sees the capped scale, e.g. a system scale of 2.0 becomes 1.5, while
        // 1.3 passes unchanged.
        StartBannerCard(dimAlpha, onDismiss)
    }
}

@Composable
private fun StartBannerCard(alpha: Float, onDismiss: () -> Unit) {
    val headlineStyle = startBannerHeadlineStyle(MaterialTheme.typography)
    val closingStyle = startBannerClosingStyle(MaterialTheme.typography)
    // Caps the card at 60% of the screen height, e.g. 480dp on an 800dp-tall screen; taller
    // content scrolls.
    val maxBannerHeight = (LocalConfiguration.current.screenHeightDp * 0.60f).dp
    // heightIn comes before verticalScroll so the height cap bounds the scroll viewport; clickable
    // covers the whole card including the inner padding, and that padding scrolls with the text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .heightIn(max = maxBannerHeight)
            .clip(RoundedCornerShape(28.dp))
            // Clipped first so the dim fill follows the rounded corners.
            .background(Color.Black.copy(alpha = alpha))
            .clickable(onClick = onDismiss)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 22.dp)
            .testTag(START_BANNER_TAG),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.start_banner_brand),
            style = headlineStyle,
            color = START_BANNER_BRAND_COLOR,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.start_banner_text),
            style = MaterialTheme.typography.bodyMedium,
            color = Color.White,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.start_banner_closing),
            style = closingStyle,
            color = Color.White,
        )
    }
}
