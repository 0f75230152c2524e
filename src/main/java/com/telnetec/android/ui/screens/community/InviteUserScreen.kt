/*
 * Searches users as the query is typed and invites the chosen ones to the group. The query drives
 * a LaunchedEffect that waits out a pause and then loads results, while each invite runs in the
 * screen's coroutine scope. Two id sets, invitedIds and invitingIds, decide whether each row shows
 * a check, a spinner or the invite button. A single error line is shared by search and invite
 * failures, and each of them clears it when it starts.
 */
package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.UserProfileMinimal
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.ui.components.EmptyStateView
import com.telnetec.android.ui.components.RemoteImage
import com.telnetec.android.ui.components.TelneTecSearchBar
import com.telnetec.android.ui.screens.messaging.CircleIconButton
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecCardBackground
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Pause after the last keystroke before the user search runs. */
private const val SEARCH_DEBOUNCE_MS = 300L

/**
 * Finds users by name (`GET /users/search`) and invites them to the group (`POST
 * /groups/{id}/invite`); an invited user's row shows a check instead of the button.
 */
@Composable
fun InviteUserScreen(navController: NavController, groupId: String) {
    // Kept for getString, because the fallback error texts are built inside coroutines, outside
    // composition, where stringResource can't be called.
    val context = LocalContext.current
    // Invites launch here rather than in an effect, so a new search doesn't cancel them; this
    // scope ends when the screen leaves composition.
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    // Not cleared when a new non-empty query is typed, so the previous hits stay listed until the
    // next search finishes.
    var results by remember { mutableStateOf<List<UserProfileMinimal>>(emptyList()) }
    var isSearching by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Users invited from this screen, and those with an invitation in flight.
    var invitedIds by remember { mutableStateOf(setOf<String>()) }
    // A user id is in invitingIds only while its request runs and moves to invitedIds only on
    // success. Both sets outlive changes of the results, so finding an invited user again still
    // shows the check.
    var invitingIds by remember { mutableStateOf(setOf<String>()) }

    // Each keystroke restarts the effect, so only the query typed last is searched.
    LaunchedEffect(query) {
        val trimmed = query.trim()
        // An empty or spaces-only query clears the list at once, with no pause and no request.
        if (trimmed.isEmpty()) {
            results = emptyList()
            return@LaunchedEffect
        }
        // If the query changes during this pause, the effect is cancelled here and no request goes
        // out. Typing "a", "an", "ann" quickly sends a single search, for "ann", 300 ms after the
        // last key.
        delay(SEARCH_DEBOUNCE_MS)
        isSearching = true
        error = null
        try {
            results = ServiceLocator.userService.searchUsers(trimmed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            results = emptyList()
            error = e.userFacingMessage(context.getString(R.string.community_action_failed))
        } finally {
            // Runs on cancellation too; the restarted effect sets the flag again after its own
            // pause.
            isSearching = false
        }
    }

    fun invite(user: UserProfileMinimal) {
        // Marked before launching, so the row swaps its button for a spinner on the same frame and
        // a second tap can't reach the button.
        invitingIds = invitingIds + user.userId
        error = null
        scope.launch {
            try {
                ServiceLocator.groupService.inviteUser(groupId, userId = user.userId)
                // Reached only when inviteUser returns without throwing.
                invitedIds = invitedIds + user.userId
            } catch (e: Exception) {
                error = e.userFacingMessage(context.getString(R.string.community_failed_invite_user))
            }
            // Cleared after success and failure alike; on failure the row falls back to the invite
            // button, with the error shown above the list.
            invitingIds = invitingIds - user.userId
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(TelneTecBackground)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) {
                navController.popBackStack()
            }
            Text(
                stringResource(R.string.community_invite_user),
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f).padding(start = 12.dp),
            )
        }

        TelneTecSearchBar(
            query = query,
            onQueryChange = { query = it },
            placeholder = stringResource(R.string.community_search_users_placeholder),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        )

        error?.let {
            Text(it, color = TelneTecError, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }

        when {
            // Checked in order. A blank query shows the prompt, and an empty result counts as "no
            // users found" only while no search runs. Otherwise the list shows, even when it is
            // empty during a search.
            query.isBlank() -> EmptyStateView(Icons.Default.PersonSearch, stringResource(R.string.community_search_users_to_invite))
            results.isEmpty() && !isSearching -> EmptyStateView(Icons.Default.PersonSearch, stringResource(R.string.community_no_users_found))
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keyed by user id, so a row keeps its place and state when a new result list
                // reorders the users.
                items(results, key = { it.userId }) { user ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(TelneTecCardBackground)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RemoteImage(user.avatar, Modifier.size(40.dp).clip(CircleShape))
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(user.displayNameOrUsername, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            Text("@${user.username}", color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall, maxLines = 1)
                        }
                        // invitedIds is checked first, so a finished invite shows the check and
                        // the user can't be invited again from this screen.
                        when (user.userId) {
                            in invitedIds -> Icon(Icons.Default.Check, contentDescription = stringResource(R.string.community_status_invited), tint = TelneTecPrimary)
                            in invitingIds -> CircularProgressIndicator(modifier = Modifier.size(20.dp), color = TelneTecPrimary, strokeWidth = 2.dp)
                            else -> TextButton(
                                onClick = { invite(user) },
                                content = ComposableSingletonsInviteUserScreen.inviteLabel,
                            )
                        }
                    }
                }
            }
        }
    }
}
