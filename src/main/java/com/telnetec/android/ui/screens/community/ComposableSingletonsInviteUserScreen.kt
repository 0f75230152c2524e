/*
 * Holds one composable lambda, created once in an object so every caller shares the same instance.
 * It draws the localized invite text in bold, using the primary theme color and the theme's medium
 * label style.
 */
package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecPrimary

internal object ComposableSingletonsInviteUserScreen {
    /**
     * The RowScope receiver means this lambda fits any slot typed RowScope.() -> Unit, such as the
     * content of a Material3 Button or TextButton.
     */
    val inviteLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.action_invite),
            color = TelneTecPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
