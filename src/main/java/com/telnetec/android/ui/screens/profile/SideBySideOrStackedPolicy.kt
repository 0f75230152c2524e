/*
 * Measures each child once with zero minimums, then picks the row or column layout by comparing
 * the summed max intrinsic widths with the max width.
 */
package com.telnetec.android.ui.screens.profile

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

// Places children end-aligned in a row when they fit, otherwise stacks them in reverse order.
internal object SideBySideOrStackedPolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Intrinsic widths are not clamped, so one overly wide child forces the stacked layout.
        val intrinsicWidth = measurables.sumOf { it.maxIntrinsicWidth(Int.MAX_VALUE) }
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val placeables = measurables.map { it.measure(looseConstraints) }

        if (intrinsicWidth <= constraints.maxWidth) {
            val contentWidth = placeables.sumOf { it.width }
            // With unbounded width the row shrinks to its content, so the first child starts at
            // zero.
            val width = if (constraints.hasBoundedWidth) constraints.maxWidth else contentWidth
            val height = placeables.maxOf { it.height }
            return layout(width, height) {
                // Leftover space goes before the first child; for example, a max width of 300 with
                // 200 of content starts it at 100.
                var x = width - contentWidth
                placeables.forEach { placeable ->
                    placeable.place(x, (height - placeable.height) / 2)
                    x += placeable.width
                }
            }
        }

        // Reversed, so the last child sits on top.
        val stacked = placeables.asReversed()
        val height = stacked.sumOf { it.height }
        return layout(constraints.maxWidth, height) {
            var y = 0
            stacked.forEach { placeable ->
                placeable.place(constraints.maxWidth - placeable.width, y)
                y += placeable.height
            }
        }
    }
}
