/*
 * Provides the cancel-reply label, the comment overflow icon and the delete and report labels for
 * comments, each built from a string resource when composed.
 */
package com.telnetec.android.ui.screens.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telnetec.android.R

/**
 * Holds composable lambdas that capture nothing, so one instance is shared
 * by every call site.
 */
@Suppress("FunctionName", "ktlint:standard:function-naming")
internal object ComposableSingletonsPostDetailScreen {
    @JvmField
    internal val cancelReplyLabel: @Composable RowScope.() -> Unit =
        @Composable {
            // White at 0.6 alpha matches the tint of commentMoreIcon, so the label and the icon
            // show at the same reduced opacity.
            Text(text = stringResource(R.string.action_cancel), color = Color.White.copy(alpha = 0.6f))
        }

    @JvmField
    internal val commentMoreIcon: @Composable () -> Unit =
        @Composable {
            // At 16.dp this is a small icon. Its description comes from a string resource so
            // screen readers can announce it, unlike the icons here that pass null.
            Icon(
                Icons.Default.MoreHoriz,
                contentDescription = stringResource(R.string.more),
                modifier = Modifier.size(16.dp),
                tint = Color.White.copy(alpha = 0.6f)
            )
        }

    /**
     * This and reportCommentLabel take no RowScope receiver, so they fit plain composable slots.
     * Neither sets a color, so both use the surrounding content color.
     */
    @JvmField
    internal val deleteCommentLabel: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.action_delete))
        }

    @JvmField
    internal val reportCommentLabel: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.action_report))
        }
}
