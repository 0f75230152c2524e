package com.telnetec.android.ui.screens.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.telnetec.android.R
import com.telnetec.android.ui.components.DetailActions
import com.telnetec.android.ui.theme.TelneTecPrimary

private fun copyInviteLink(context: Context, link: String, linkCopied: MutableState<Boolean>) {
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    // The clipboard service can be null, and then nothing is copied. The clip is labelled with the
    // invite title string and holds the raw link as plain text.
    clipboard?.setPrimaryClip(
        ClipData.newPlainText(context.getString(R.string.host_invite_title), link),
    )
    setLinkCopied(linkCopied, true)
}

@Composable
private fun RowScope.InviteLinkCopyButton(linkCopied: MutableState<Boolean>) {
    // The label follows the shared flag, so it switches to the copied text once a copy sets it.
    Text(
        text = stringResource(
            if (isLinkCopied(linkCopied)) {
                R.string.host_invite_link_copied
            } else {
                R.string.host_invite_copy_link
            },
        ),
        color = TelneTecPrimary,
    )
}

@Composable
private fun InviteLinkShareButton(
    context: Context,
    link: String,
    modifier: Modifier = Modifier,
) {
    // Keyed on context and link, so recompositions reuse one click lambda until either changes.
    val onShareInviteLink = remember(context, link) {
        { shareInviteLink(context, link) }
    }
    OutlinedButton(onClick = onShareInviteLink, modifier = modifier) {
        Text(stringResource(R.string.host_invite_share_link))
    }
}

private fun shareInviteLink(context: Context, link: String) {
    DetailActions.shareText(context, link)
}
