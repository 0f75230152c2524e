/*
 * Draws a round, translucent icon button for top bars, with shared size and colour constants, and
 * lets callers layer extra content over it inside a Box anchored at the top-start corner.
 */
package com.telnetec.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

val TopBarIconSize = 24.dp
/**
 * The 40dp button around the 24dp icon leaves 8dp on each side.
 */
val TopBarButtonSize = 40.dp
/**
 * White at 8% alpha, painted as a circle behind the icon.
 */
val TopBarChromeColor = Color.White.copy(alpha = 0.08f)

@Composable
fun TopBarIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    content: (@Composable BoxScope.() -> Unit)? = null,
) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .size(TopBarButtonSize)
                .background(TopBarChromeColor, CircleShape),
        ) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(TopBarIconSize),
                tint = tint,
            )
        }
        // This runs in the Box's scope after the IconButton, so anything it composes, such as a
        // badge, is drawn above the button; null adds nothing.
        content?.invoke(this)
    }
}
