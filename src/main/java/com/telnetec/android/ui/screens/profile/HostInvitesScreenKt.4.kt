package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// Shows the invite link text and lays out its action buttons in a column at large font
// scales, otherwise in a row.
@Composable
private fun InviteLinkActions(code: String) {
    val context = LocalContext.current
    val isCopied = remember { mutableStateOf(false) }

    // Resets the copied state two seconds after it was set.
    LaunchedEffect(isCopied.value) {
        // Keyed on the value, so the wait restarts only when it flips; setting it true while
        // already true keeps the running timer. Resetting to false relaunches the effect, which
        // then does nothing.
        if (isCopied.value) {
            delay(2000L)
            isCopied.value = false
        }
    }

    SelectionContainer {
        Text(
            text = code,
            style = MaterialTheme.typography.bodySmall,
            color = Color.White,
        )
    }
    // A font scale of 1.5 or more stacks the buttons full width; 1.3, for example, keeps them side
    // by side.
    val largeFontScale = LocalDensity.current.fontScale >= 1.5f
    // Buttons take a Modifier so the same content can fill the width in the column or wrap in the
    // row.
    val copyButton: @Composable (Modifier) -> Unit = { modifier ->
        OutlinedButton(
            onClick = {
                copyInviteLink(context, code, isCopied)
            },
            modifier = modifier,
        ) {
            inviteLinkButtonContent(isCopied)
        }
    }
    val shareButton: @Composable (Modifier) -> Unit = { modifier ->
        shareInviteLinkButton(context, code, modifier)
    }

    if (largeFontScale) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            copyButton(Modifier.fillMaxWidth())
            shareButton(Modifier.fillMaxWidth())
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            copyButton(Modifier)
            shareButton(Modifier)
        }
    }
}
