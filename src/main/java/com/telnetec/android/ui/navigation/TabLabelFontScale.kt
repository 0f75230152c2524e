package com.telnetec.android.ui.navigation

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The font scale for tab-bar labels: the system fontScale, shrunk (never grown, and never below 1)
 *  so the labels fit their equal-width tab slots. [fittingScale] is the largest scale that fits, so
 *  when the system scale already fits, the labels render at the full system fontScale. Pure -
 *  `rememberTabLabelFontScale` supplies the measured inputs. */
fun tabLabelFontScale(systemFontScale: Float, fittingScale: Float): Float =
    systemFontScale.coerceAtMost(fittingScale.coerceAtLeast(1f))

/** The largest label font scale at which a [tabCount]-tab bar of [barWidth] fits its labels
 *  unclipped, where the widest label spans [widestLabelAtScaleOne] at scale 1. */
fun tabLabelFittingScale(barWidth: Dp, tabCount: Int, widestLabelAtScaleOne: Dp): Float = if (tabCount > 0 &&
    widestLabelAtScaleOne > 0.dp
) {
    ((barWidth - TAB_ITEM_GAP * (tabCount - 1)) / tabCount - TAB_LABEL_MARGIN) / widestLabelAtScaleOne
} else {
    // With no tabs or a zero label width there is nothing to fit, so the system fontScale passes
    // through unchanged. For the branch above: a 360dp bar with 5 tabs and a 44dp widest label
    // gives ((360 − 32) / 5 − 4) / 44 = 1.4.
    Float.MAX_VALUE
}

// Gap between adjacent tab items, and the space reserved beside each label within its slot.
val TAB_ITEM_GAP: Dp = 8.dp
val TAB_LABEL_MARGIN: Dp = 4.dp

/** Measures each of [labels] at its natural 1-line width (unconstrained, at font scale 1)
 *  and returns the bar's tab-label font scale for the current configuration - recomputed as
 *  [labels] (language) or the system fontScale changes. */
@Composable
fun rememberTabLabelFontScale(labels: List<String>, barWidth: Dp): Float {
    val base = LocalDensity.current
    val labelStyle = MaterialTheme.typography.labelSmall
    val measurer = rememberTextMeasurer()
    return remember(labels, barWidth, base, labelStyle) {
        // Measure at fontScale 1 so the width is the scale-1 divisor that the fitting ratio needs.
        val unconstrained = Density(base.density, fontScale = 1f)
        // Empty labels yield 0.dp, which takes the unconstrained branch.
        val widestAtScaleOne =
            labels.maxOfOrNull { label ->
                measurer.measure(
                    text = label,
                    style = labelStyle,
                    softWrap = false,
                    maxLines = 1,
                    density = unconstrained,
                ).size.width
            }?.let { with(unconstrained) { it.toDp() } } ?: 0.dp
        // For example, system 1.3 with fitting 1.1 gives 1.1. A fitting of 0.8 is raised to 1,
        // giving 1.
        tabLabelFontScale(
            systemFontScale = base.fontScale,
            fittingScale = tabLabelFittingScale(barWidth, labels.size, widestAtScaleOne),
        )
    }
}
