/*
 * Renders the join or request control for one community group in a row, or a small spinner while
 * the group's id is in the caller-owned busy set. A tap passes the busy set, error and refresh-key
 * states to runGroupAction, along with a lambda that calls joinGroup.
 */
package com.telnetec.android.ui.screens.community

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.AppState
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.model.Visibility
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun GroupActionRow(
    group: APIGroup,
    scope: CoroutineScope,
    context: Context,
    appState: AppState,
    busyGroupIds: MutableState<Set<String>>,
    error: MutableState<String?>,
    refreshKey: MutableState<Int>
): Unit {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // While the id is busy, the button is not composed at all, so this row offers no second
        // tap to start another join.
        if (busyGroupIds.value.contains(group.id)) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = TelneTecPrimary, strokeWidth = 2.dp)
        } else {
            // The lambda is rebuilt only when scope, context, appState or group change. The three
            // MutableState holders are captured as passed and are not keys.
            val onClick: () -> Unit = remember(scope, context, appState, group) {
                { runGroupAction(scope, busyGroupIds, context, error, appState, refreshKey, group.id) {
                    // The same call is made for every visibility; only the label below differs.
                    ServiceLocator.groupService.joinGroup(group.id)
                } }
            }
            TextButton(
                onClick = onClick,
                modifier = Modifier.background(TelneTecPrimary.copy(alpha = 0.15f), CircleShape)
            ) {
                // PUBLIC shows the join text; every other visibility shows the request text.
                Text(
                    text = if (group.visibility == Visibility.PUBLIC) stringResource(R.string.community_join) else stringResource(R.string.community_request),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = TelneTecPrimary
                )
            }
        }
    }
}
