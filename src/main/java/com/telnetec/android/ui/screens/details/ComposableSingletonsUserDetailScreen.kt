/*
 * Provides block, report and message actions for a user detail screen, each as a text label, an
 * icon or an icon-and-text row built when composed.
 */
package com.telnetec.android.ui.screens.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnetec.android.R

/**
 * Holds composable lambdas that capture nothing, so one instance is shared
 * by every call site.
 */
@Suppress("FunctionName", "ktlint:standard:function-naming")
internal object ComposableSingletonsUserDetailScreen {
    /**
     * The label and the icon are separate lambdas, so a caller can put them in different text and
     * icon slots.
     */
    @JvmField
    internal val blockUserLabel: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.detail_block_user))
        }

    @JvmField
    internal val blockUserIcon: @Composable () -> Unit =
        @Composable {
            // With a null description, accessibility services skip this icon, so whatever label
            // goes with it has to carry its meaning.
            Icon(Icons.Default.Block, contentDescription = null)
        }

    @JvmField
    internal val reportUserLabel: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.detail_report_user))
        }

    @JvmField
    internal val reportUserIcon: @Composable () -> Unit =
        @Composable {
            // Like blockUserIcon, this has no description, so the text for assistive tools has to
            // come from reportUserLabel.
            Icon(Icons.Default.Flag, contentDescription = null)
        }

    /**
     * This has the same layout as messageSellerLabel: an 18.dp decorative icon, then bold
     * titleSmall text padded 8.dp from it. Only the string resource differs.
     */
    @JvmField
    internal val messageUserLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Icon(Icons.Default.Email, null, modifier = Modifier.size(18.dp))
            Text(
                stringResource(R.string.detail_message),
                modifier = Modifier.padding(start = 8.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
        }
}
