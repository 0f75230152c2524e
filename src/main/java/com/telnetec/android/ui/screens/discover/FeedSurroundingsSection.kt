/*
 * Draws the surroundings part of the feed filter as a stateless composable: every value it shows
 * comes in as a parameter and every tap goes out through a callback, so the caller must store the
 * new value and recompose for a change to appear. A header row carries the on/off switch. Only
 * while the switch is on does the section add two centre ticks, a wrapping row of radius chips
 * and, when centreResolved is false, a hint line. Each tick is a CentreTick row, which takes taps
 * on the whole row and shows a checkbox that only mirrors the state passed in.
 */
package com.telnetec.android.ui.screens.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.ui.screens.community.formatKm
import com.telnetec.android.ui.screens.community.radiusChoicesKm
import com.telnetec.android.ui.theme.TelneTecPrimary

/**
 * Feed-filter surroundings control. A switch that, once on, shows the
 * centre ticks (near you and home) and the radius chips; flipping the
 * switch off hides them.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FeedSurroundingsSection(
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
    radiusKm: Double,
    onRadiusChange: (Double) -> Unit,
    centres: FeedSurroundings.Centres,
    onCentresChange: (FeedSurroundings.Centres) -> Unit,
    centreResolved: Boolean,
) {
    // The outer column stacks the header row and the optional block below it, 8 dp apart.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("feedFilter.surroundings"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon's tint follows enabled and turns to the primary colour when on; with a null
            // content description, screen readers skip it and read the texts beside it.
            Icon(
                imageVector = Icons.Default.MyLocation,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (enabled) TelneTecPrimary else Color.White,
            )
            // Weight 1f gives the title and hint all the width left between the icon and the
            // switch, which pushes the switch to the end of the row.
            Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                Text(
                    text = stringResource(R.string.feed_surroundings),
                    color = Color.White,
                )
                Text(
                    text = stringResource(R.string.feed_surroundings_hint),
                    color = Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The switch keeps no state of its own: it reports the requested value through
            // onChange and looks the same until the caller passes a new enabled.
            Switch(
                checked = enabled,
                onCheckedChange = onChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = TelneTecPrimary,
                ),
            )
        }
        // While enabled is false, no ticks, chips or hint are composed, but this section does not
        // reset centres or radiusKm when it hides them.
        if (enabled) {
            val nearYouLabel = stringResource(R.string.feed_surroundings_near_you)
            // Each tick sends onCentresChange the Centres value returned by the matching toggled
            // call on the current centres.
            CentreTick(
                label = nearYouLabel,
                checked = centres.nearYou,
                onToggle = { onCentresChange(centres.nearYouToggled()) },
                tag = "feedFilter.surroundings.nearYou",
            )
            val homeLabel = stringResource(R.string.feed_surroundings_home)
            CentreTick(
                label = homeLabel,
                checked = centres.home,
                onToggle = { onCentresChange(centres.homeToggled()) },
                tag = "feedFilter.surroundings.home",
            )
            Text(
                text = stringResource(R.string.community_meta_radius_title),
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.labelLarge,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A chip is highlighted only when its value equals radiusKm exactly as a Double,
                // so a chip of 5.0 matches a radius of 5.0 but not one of 4.999.
                FeedSurroundings.radiusChoices(radiusChoicesKm, radiusKm).forEach { km ->
                    val chosen = km == radiusKm
                    // formatKm turns the distance into the text that is inserted into the radius
                    // string resource.
                    val chipLabel = stringResource(R.string.community_meta_radius_km, formatKm(km))
                    // Clip comes before background and clickable, so the fill and the touch ripple
                    // both keep the 10 dp rounded corners; padding placed after clickable lies
                    // inside the tap target.
                    Text(
                        text = chipLabel,
                        color = if (chosen) Color.Black else Color.White,
                        fontWeight = if (chosen) FontWeight.Bold else FontWeight.Normal,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (chosen) TelneTecPrimary else Color.White.copy(alpha = 0.08f),
                            )
                            .clickable { onRadiusChange(km) }
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                    )
                }
            }
            // With only near you ticked, home is false, so the no-position text shows; with only
            // home ticked, the no-home text shows; with both ticked, the no-centre text shows;
            // with neither ticked, home is false, so the no-position text shows.
            if (!centreResolved) {
                // Explain which ticked centre could not be used.
                val hintRes = when {
                    !centres.home -> R.string.feed_surroundings_no_position
                    !centres.nearYou -> R.string.feed_surroundings_no_home
                    else -> R.string.feed_surroundings_no_centre
                }
                Text(
                    text = stringResource(hintRes),
                    color = Color.White.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * One include-tick in the centres sub-block.
 */
@Composable
private fun CentreTick(
    label: String,
    checked: Boolean,
    onToggle: () -> Unit,
    tag: String,
) {
    // With toggleable and Role.Checkbox, the whole row is one tap target announced as a checkbox;
    // the new value it offers is dropped and onToggle is called instead, so the parent decides the
    // next state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .toggleable(
                value = checked,
                role = Role.Checkbox,
                onValueChange = { onToggle() },
            )
            // The tick row is tappable as a whole; the test tag targets this
            // row rather than the inner Checkbox.
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With onCheckedChange set to null, the checkbox draws its state but takes no taps itself,
        // so a tap on the box falls through to the row's toggleable and is handled only once.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            colors = CheckboxDefaults.colors(
                checkedColor = TelneTecPrimary,
                uncheckedColor = Color.White.copy(alpha = 0.6f),
                checkmarkColor = Color.Black,
            ),
            modifier = Modifier.padding(vertical = 8.dp),
        )
        // The label sits inside the toggleable row, so tapping the text toggles the tick as well.
        Text(
            text = label,
            color = Color.White,
            modifier = Modifier.padding(start = 10.dp),
        )
    }
}
