/*
 * Lets the user look up another user by text and open a conversation with one of them. Typing
 * changes query, which restarts a keyed effect that waits, calls userService.searchUsers and
 * writes results, isSearching and searchedQuery. The screen body reads these three to choose
 * between the idle prompt, a spinner, a no-match message and the list of users. SearchStateMessage
 * and UserRow only draw; a row's tap passes the user's id to openConversation.
 */
package com.telnetec.android.ui.screens.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.UserProfileMinimal
import com.telnetec.android.ui.components.LoadingView
import com.telnetec.android.ui.components.RemoteImage
import com.telnetec.android.ui.components.TelneTecSearchBar
import com.telnetec.android.ui.navigation.openConversation
import com.telnetec.android.ui.theme.TelneTecBackground
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Finds a user to write to (`GET /users/search`). Before anything is typed it shows a prompt;
 * a search that finds nobody says so. Tapping a user opens the conversation with them, created on
 * first use.
 */
@Composable
fun NewConversationScreen(navController: NavController) {
    val userService = ServiceLocator.userService

    // Raw text of the search bar, spaces included. The effect trims it before searching, so "  ann
    // " and "ann" send the same query, but each is a separate key and restarts the wait.
    var query by remember { mutableStateOf("") }
    // Kept from the previous search while a newer one waits or runs, so an existing list stays on
    // screen instead of being replaced by a spinner.
    var results by remember { mutableStateOf<List<UserProfileMinimal>>(emptyList()) }
    // True only while a request is in flight, not during the 300 ms wait before it.
    var isSearching by remember { mutableStateOf(false) }
    // The query whose answer is on screen; null until a search has finished.
    var searchedQuery by remember { mutableStateOf<String?>(null) }

    // Searches shortly after typing stops; a newer query cancels the wait and the request of the
    // older one. A failed search shows as finding nobody.
    LaunchedEffect(query) {
        val q = query.trim()
        // Blank input resets all three values at once, with no delay, so emptying the bar returns
        // to the prompt immediately.
        if (q.isEmpty()) {
            results = emptyList()
            searchedQuery = null
            isSearching = false
            return@LaunchedEffect
        }
        // Typing "a", "an" and "ann" less than 300 ms apart cancels the first two effects during
        // this delay, so only "ann" reaches the server.
        delay(300L)
        isSearching = true
        // runCatching would also catch the cancellation raised when a newer query restarts the
        // effect. Rethrowing it stops this coroutine, so a stale query cannot overwrite results or
        // searchedQuery.
        results = runCatching { userService.searchUsers(q) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList())
        // Set after results, so the no-match case can only match once an answer for some query
        // exists.
        searchedQuery = q
        isSearching = false
    }

    Column(modifier = Modifier.fillMaxSize().background(TelneTecBackground)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) {
                navController.popBackStack()
            }
            Text(
                text = stringResource(R.string.msg_new_message),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = Color.White,
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            )
        }
        TelneTecSearchBar(
            query = query,
            onQueryChange = { query = it },
            placeholder = stringResource(R.string.msg_search_users_placeholder),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )

        // Cases are tried in order. A blank bar always shows the prompt even if old results
        // remain, and the spinner appears only when a search runs with nothing left to show.
        when {
            query.isBlank() -> SearchStateMessage(
                icon = {
                    Icon(
                        Icons.Default.PersonSearch,
                        contentDescription = null,
                        modifier = Modifier.size(56.dp),
                        tint = Color.White.copy(alpha = 0.4f),
                    )
                },
                title = stringResource(R.string.msg_search_for_users),
                subtitle = stringResource(R.string.msg_start_conversation_by_searching),
            )
            isSearching && results.isEmpty() -> LoadingView()
            // Matches only a finished search with no hits. Before the first search finishes,
            // searchedQuery is still null, so this case does not match.
            results.isEmpty() && searchedQuery != null -> SearchStateMessage(
                icon = {
                    Icon(
                        Icons.Default.PersonOff,
                        contentDescription = null,
                        modifier = Modifier.size(56.dp),
                        tint = Color.White.copy(alpha = 0.4f),
                    )
                },
                title = stringResource(R.string.msg_no_users_found),
                subtitle = stringResource(R.string.msg_try_different_search),
            )
            else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Lazy list keys must be unique, so each userId is expected at most once per
                // result. The key also keeps a row's state with its user when the list changes.
                items(results, key = { it.userId }) { user ->
                    UserRow(user) { navController.openConversation(null, user.userId) }
                }
            }
        }
    }
}

/** A centred icon, title and subtitle for the idle and no-result states of the search. */
@Composable
private fun SearchStateMessage(icon: @Composable () -> Unit, title: String, subtitle: String) {
    // Fills the space below the search bar and centres the three parts vertically, 8 dp apart.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        icon()
        Text(title, style = MaterialTheme.typography.titleMedium, color = Color.White, textAlign = TextAlign.Center)
        Text(
            subtitle,
            style = MaterialTheme.typography.bodyMedium,
            color = Color.White.copy(alpha = 0.6f),
            textAlign = TextAlign.Center,
        )
    }
}

/** One search result: avatar, display name and @username. */
@Composable
private fun UserRow(user: UserProfileMinimal, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar is clipped to a 44 dp circle.
        RemoteImage(user.avatar, Modifier.size(44.dp).clip(CircleShape))
        Spacer(Modifier.width(12.dp))
        // Both lines are held to one line each, so long names do not make the row taller.
        Column {
            Text(
                user.displayNameOrUsername,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                color = Color.White,
                maxLines = 1,
            )
            Text(
                "@${user.username}",
                style = MaterialTheme.typography.labelMedium,
                color = Color.White.copy(alpha = 0.5f),
                maxLines = 1,
            )
        }
    }
}
