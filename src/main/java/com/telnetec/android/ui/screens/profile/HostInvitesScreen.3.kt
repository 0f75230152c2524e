package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnetec.android.R
import com.telnetec.android.data.creatorDaysLeft
import com.telnetec.android.data.model.APIHostInvite
import com.telnetec.android.data.model.DateUtils
import com.telnetec.android.data.model.UserRole
import com.telnetec.android.ui.theme.TelneTecSurface
import java.time.Instant

// Card for a single invite: header, creation date, redeemer line, link actions and action buttons.
@Composable
fun InviteRow(
    invite: APIHostInvite,
    onClick: (() -> Unit)?,
    onRevoke: () -> Unit,
    onRemind: (() -> Unit)?,
) {
    val read                    = invite.redeemed
    val cardExpiry              = DateUtils.parseIso(read?.roleExpiresAt)
    // A lapsed role shows no countdown; otherwise prefer the server's positive value, else compute it.
    val daysLeft                = if (read?.lapsed == true) null else read?.creatorDaysLeft
        ?.let { if (it > 0) it else null }
        ?: creatorDaysLeft(cardExpiry, Instant.now())
    // Remind needs a callback, a used invite and a provisional, unlapsed redeemer. A known role
    // must be HOST; with no role, a countdown stands in for it.
    val showRemind              = onRemind != null && invite.status == "used"
        && read?.provisional == true && read.lapsed != true
        && (if (read.role != null) read.role == UserRole.HOST else daysLeft != null)

    val rowMod = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
        .background(TelneTecSurface)
        .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
        .padding(horizontal = 16.dp, vertical = 12.dp)

    Column(modifier = rowMod, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // With large font scaling the header and badge are stacked instead of sharing a row.
        val fontScale = LocalDensity.current.fontScale
        if (fontScale >= 1.5f) {
            InviteTitle(invite, Modifier)
            InviteStatusBadge(invite)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the title take the leftover width, keeping the badge at the end.
                InviteTitle(invite, Modifier.weight(1f))
                InviteStatusBadge(invite)
            }
        }
        Text(
            DateUtils.formatDateTime(invite.createdAt),
            color = Color.White.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodySmall,
        )

        val noEmailText = stringResource(R.string.host_invite_no_email)
        // daysLeft is passed twice: once to pick the plural form, once as the format argument.
        val expText  = if (daysLeft != null) pluralStringResource(R.plurals.host_invite_role_days_left, daysLeft, daysLeft) else null
        invite.usedByUsername?.let { username ->
            val tagPart = if (read?.provisional == true) noEmailText else null
            Text(
                listOfNotNull("@$username", tagPart, expText).joinToString(" · "),
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        invite.shareableLink?.let { InviteLinkActions(it) }

        // The button row is emitted only when at least one button will show.
        if (invite.isPending || showRemind) {
            Row(verticalAlignment = Alignment.Top) {
                Spacer(Modifier.weight(1f))
                if (invite.isPending) {
                    TextButton(onClick = onRevoke) {
                        Text(stringResource(R.string.host_invite_revoke), color = Color.Red, fontSize = 12.sp)
                    }
                }
                // Re-checks onRemind even though showRemind implies it, so the compiler can
                // smart-cast it to non-null for onClick.
                if (onRemind != null && showRemind) {
                    TextButton(onClick = onRemind) {
                        Text(stringResource(R.string.host_invite_remind), color = Color.White, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
