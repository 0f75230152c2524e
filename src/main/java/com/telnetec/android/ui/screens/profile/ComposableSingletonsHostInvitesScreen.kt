/*
 * Holds fixed pieces of host-invite UI: a list header, a loading spinner, an empty-state message
 * and a set of action labels, each built once with composableLambdaInstance and kept in a field so
 * every use shares one instance. None of them reads outside state, so each is created untracked
 * with a constant integer key that identifies it to the Compose runtime. The first three take a
 * LazyItemScope and suit lazy list items. All but one of the rest take a RowScope, as button
 * content does. One takes no receiver at all.
 */
package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary

// Shared, non-capturing composable lambdas used by the host invites screen.
internal object `ComposableSingletons$HostInvitesScreenKt` {

    /**
     * List header in bold titleSmall text. White at 0.6 alpha keeps it dimmer than full-white
     * labels, and the 8dp top padding separates it from the item above. The LazyItemScope argument
     * is accepted but unused.
     */
    internal val `lambda$567614680` = composableLambdaInstance(
        key = 567614680,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            Text(
                text = stringResource(id = R.string.host_invite_list),
                modifier = Modifier.padding(top = 8.dp),
                color = Color.White.copy(0.6f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Loading indicator drawn at a fixed 24dp in the primary theme color, so it takes little space
     * in the list.
     */
    internal val `lambda$_1939778633` = composableLambdaInstance(
        key = -1939778633,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = TelneTecPrimary
            )
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Empty-state message at 0.5 alpha, slightly fainter than the 0.6 header, so it reads as
     * secondary text.
     */
    internal val `lambda$_1904940881` = composableLambdaInstance(
        key = -1904940881,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            Text(
                text = stringResource(id = R.string.host_invite_empty),
                color = Color.White.copy(0.5f),
                style = MaterialTheme.typography.bodySmall
            )
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * The cast gives the runtime shape of a composable taking one receiver: the RowScope, the
     * Composer, and an Int of change flags, returning Unit. The same shape holds for every
     * RowScope label below.
     */
    internal val `lambda$_1155077231` = composableLambdaInstance(
        key = -1155077231,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = stringResource(id = R.string.host_invite_edit_note),
                color = TelneTecPrimary
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Confirmation label in plain white, unlike the primary-colored note and share labels.
     */
    internal val `lambda$_1010992884` = composableLambdaInstance(
        key = -1010992884,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = stringResource(id = R.string.action_done),
                color = Color.White
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Share-link label in the primary color, matching the note-editing label above.
     */
    internal val `lambda$_873051464` = composableLambdaInstance(
        key = -873051464,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = stringResource(id = R.string.host_invite_share_link),
                color = TelneTecPrimary
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Revoke label uses the error color to mark it as destructive.
     */
    internal val `lambda$75460899` = composableLambdaInstance(
        key = 75460899,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = stringResource(id = R.string.host_invite_revoke),
                color = TelneTecError
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * End-role label also uses the error color, like revoke.
     */
    internal val `lambda$1390867020` = composableLambdaInstance(
        key = 1390867020,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = stringResource(id = R.string.host_invite_end_role),
                color = TelneTecError
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Save label in the primary color, the counterpart to the white cancel label that follows.
     */
    internal val `lambda$_1607519658` = composableLambdaInstance(
        key = -1607519658,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = stringResource(id = R.string.action_save),
                color = TelneTecPrimary
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Cancel label in white, the same styling as the done label.
     */
    internal val `lambda$1364268692` = composableLambdaInstance(
        key = 1364268692,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = stringResource(id = R.string.action_cancel),
                color = Color.White
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The only block here with no receiver, so its cast is Function2 with just the Composer and
     * change-flags Int. It fits a slot that passes no scope.
     */
    internal val `lambda$911013039` = composableLambdaInstance(
        key = 911013039,
        tracked = false,
        block = @Composable {
            // Same string as the note label above, but in white rather than the primary color.
            Text(
                text = stringResource(id = R.string.host_invite_edit_note),
                color = Color.White
            )
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Content is identical to the earlier cancel label, but its distinct key makes it a separate
     * instance.
     */
    internal val `lambda$1299199362` = composableLambdaInstance(
        key = 1299199362,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = stringResource(id = R.string.action_cancel),
                color = Color.White
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>
}
