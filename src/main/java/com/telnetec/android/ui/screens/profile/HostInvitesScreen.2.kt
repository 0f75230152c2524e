package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.data.model.APIHostInvite
import com.telnetec.android.data.model.DateUtils
import com.telnetec.android.ui.screens.purchase.qrBitmap
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecSurface

// Card for a created invite: its QR code, link actions, expiry line and buttons.
@Composable
private fun CreatedInviteCard(
    invite: APIHostInvite,
    onTitle: (() -> Unit)?,
    onLinkedVoucher: () -> Unit,
) {
    // QR is rebuilt only when the link changes; no link means no QR.
    val qr = remember(invite.link) { invite.link?.let { qrBitmap(it) } }
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(TelneTecSurface).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both a missing link and a missing bitmap end up here, so the card shows the error text
        // in place of the QR and still renders the rest.
        if (qr != null) {
            Image(
                bitmap = qr.asImageBitmap(),
                contentDescription = stringResource(R.string.host_invite_title),
                modifier = Modifier.size(280.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).padding(12.dp),
            )
        } else {
            Text(stringResource(R.string.profile_generic_error), color = TelneTecError)
        }
        // The share actions use shareableLink, not the link the QR encodes; a null shareableLink
        // hides them while the QR stays.
        invite.shareableLink?.let { InviteLinkActions(it) }
        invite.expiresAt?.let { exp ->
            val validUntil = stringResource(R.string.host_invite_valid_until, DateUtils.formatDateTime(exp))
            Text(validUntil, color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
        }
        // A null onTitle hides both this title row and the title button below, so the note cannot
        // be edited from this card.
        if (onTitle != null) {
            // Clickable title row; dimmed while the invite has no note.
            val untitled = stringResource(R.string.host_invite_untitled)
            // A blank note counts as untitled, the same as null, so whitespace alone still gets
            // the dimmed placeholder.
            val titled = !invite.note.isNullOrBlank()
            Text(
                hostInviteTitle(invite.note, untitled),
                modifier = Modifier.clickable(onClick = onTitle),
                color = if (titled) Color.White else Color.White.copy(alpha = 0.4f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (onTitle != null) {
                TextButton(onClick = onTitle) {
                    // One line with an ellipsis keeps the two buttons side by side in the row
                    // instead of wrapping.
                    Text(
                        stringResource(R.string.host_invite_edit_note),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The voucher button is shown on every card, whether or not onTitle is set.
            TextButton(onClick = onLinkedVoucher) {
                Text(
                    stringResource(R.string.host_invite_copy_link),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
