/*
 * Shows another user's profile, fetched by id, with loading, error and retry states. When the
 * viewer is signed in and is not looking at their own profile, it also offers block, report and
 * message actions. A LaunchedEffect keyed on userId and retryCount writes profile, isLoading and
 * error, and the body reads them to pick between the loading view, the error view and the profile
 * column. The overflow menu only flips dialog flags. The dialogs at the end read those flags and
 * launch the block or report work in a scope tied to this screen's composition.
 */
package com.telnetec.android.ui.screens.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.Session
import com.telnetec.android.data.model.DateUtils
import com.telnetec.android.data.model.UserProfile
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.ui.components.ErrorView
import com.telnetec.android.ui.components.HoneyDropsBadge
import com.telnetec.android.ui.components.LoadingView
import com.telnetec.android.ui.components.ReliabilityLine
import com.telnetec.android.ui.components.RemoteImage
import com.telnetec.android.ui.navigation.openConversation
import com.telnetec.android.ui.screens.messaging.CircleIconButton
import com.telnetec.android.ui.screens.messaging.ConfirmDialog
import com.telnetec.android.ui.screens.messaging.ReportDialog
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.telnetec.android.ui.theme.TelneTecBackground
import kotlinx.coroutines.launch

/** Profile of another user, with block/report actions and a message button. */
@Composable
fun UserDetailScreen(navController: NavController, userId: String) {
    // The Context is kept because the effect and the action calls run outside composition, where
    // stringResource cannot be called, so they use getString instead.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected as state so the menu and the message button appear or vanish as soon as the
    // sign-in state changes.
    val isAuthenticated by ServiceLocator.authService.isAuthenticated.collectAsState()
    // userId is non-null, so a null current user id compares false and the viewer is treated as
    // someone else.
    val isOwnProfile = Session.currentUserId == userId

    var profile by remember { mutableStateOf<UserProfile?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Serves only as an effect key: ErrorView's retry bumps it, say from 0 to 1, which restarts
    // the fetch below.
    var retryCount by remember { mutableIntStateOf(0) }
    var showMenu by remember { mutableStateOf(false) }
    var showBlockDialog by remember { mutableStateOf(false) }
    var showReportDialog by remember { mutableStateOf(false) }

    // A change to either key cancels any running fetch and starts a fresh one, so moving to
    // another userId reloads in place.
    LaunchedEffect(userId, retryCount) {
        // The loading flag, error and profile are all reset, so no earlier profile outlives the
        // fetch that replaces it.
        isLoading = true; error = null; profile = null
        try {
            profile = ServiceLocator.userService.fetchUserProfileById(userId)
        } catch (e: Exception) {
            // The exception is turned into display text, with the generic load-failure string as
            // the fallback; profile stays null, which routes the body to ErrorView.
            error = userFacingMessage(e, context.getString(R.string.detail_could_not_load_profile))
        }
        // Runs after both the success and the failure path, so the spinner always clears once the
        // fetch returns or throws.
        isLoading = false
    }

    Column(Modifier.fillMaxSize().background(TelneTecBackground)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) { navController.popBackStack() }
            Spacer(Modifier.weight(1f))
            // The overflow menu is only offered for someone else's profile and only to a signed-in
            // viewer; the check does not depend on the profile having loaded.
            if (!isOwnProfile && isAuthenticated) {
                Box {
                    CircleIconButton(Icons.Default.MoreVert, stringResource(R.string.more)) { showMenu = true }
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        // Each item closes the menu before raising its dialog, so the dropdown
                        // does not stay open behind the dialog.
                        DropdownMenuItem(text = { Text(stringResource(R.string.detail_block_user)) }, leadingIcon = { Icon(Icons.Default.Block, null) }, onClick = { showMenu = false; showBlockDialog = true })
                        DropdownMenuItem(text = { Text(stringResource(R.string.detail_report_user)) }, leadingIcon = { Icon(Icons.Default.Flag, null) }, onClick = { showMenu = false; showReportDialog = true })
                    }
                }
            }
        }

        // A local copy lets the compiler smart-cast, which it cannot do on the delegated profile
        // var.
        val p = profile
        // Loading takes priority; a null profile then shows the error text, or the default message
        // when no error was recorded.
        if (isLoading) LoadingView(Modifier.fillMaxSize())
        else if (p == null) ErrorView(error ?: stringResource(R.string.detail_could_not_load_profile), { retryCount++ })
        else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(8.dp))
                // The tinted circle is drawn first and the clip keeps a loaded avatar inside the
                // same circle.
                Box(
                    Modifier.size(120.dp).background(TelneTecPrimary.copy(alpha = 0.3f), CircleShape).clip(CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    if (p.avatar != null) RemoteImage(p.avatar, Modifier.fillMaxSize())
                    else Icon(Icons.Default.Person, null, modifier = Modifier.size(56.dp), tint = TelneTecPrimary)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(p.displayNameOrUsername, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                    Text("@${p.username}", color = TelneTecPrimary, style = MaterialTheme.typography.bodyMedium)
                }
                // The row appears when there is a non-empty title or a honey-drop value; with only
                // a title, HoneyDropsBadge still receives a null honeyDrops.
                if (!p.title.isNullOrEmpty() || p.honeyDrops != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        p.title?.takeIf { it.isNotEmpty() }?.let {
                            Text(it, modifier = Modifier.background(TelneTecPrimary, CircleShape).padding(horizontal = 14.dp, vertical = 6.dp), color = Color.Black, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                        }
                        HoneyDropsBadge(p.honeyDrops)
                    }
                }
                // Passed the route's userId rather than anything from the loaded profile.
                ReliabilityLine(userId)
                // An empty tagline counts as absent, so the About card is left out rather than
                // shown blank.
                p.tagline?.takeIf { it.isNotEmpty() }?.let {
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.05f)).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(stringResource(R.string.detail_about), color = Color.White.copy(alpha = 0.6f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                        Text(it, color = Color.White, fontStyle = FontStyle.Italic, style = MaterialTheme.typography.bodyMedium)
                    }
                }

                // Message button — only when signed in and NOT your own profile.
                if (!isOwnProfile && isAuthenticated) {
                    // Opens a conversation by passing null and this user's id; the same
                    // own-profile and sign-in check as the menu guards it.
                    Button(
                        onClick = { navController.openConversation(null, userId) },
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = TelneTecPrimary, contentColor = Color.Black)
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Chat, null)
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.detail_message), fontWeight = FontWeight.Bold)
                    }
                }
                // The member-since row is omitted when createdAt is null; otherwise DateUtils
                // formats the value into the localized string.
                p.createdAt?.let {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.CalendarMonth, null, modifier = Modifier.size(14.dp), tint = Color.White.copy(alpha = 0.5f))
                        Text(stringResource(R.string.detail_member_since, DateUtils.formatDate(it)), modifier = Modifier.padding(start = 6.dp), color = Color.White.copy(alpha = 0.5f), style = MaterialTheme.typography.labelSmall)
                    }
                }
                // Bottom spacing so the last row is not flush with the scroll end.
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // The dialogs sit outside the Column, so they can overlay any state. Because the menu can be
    // opened while loading or after an error, the message falls back to a generic "this user"
    // label when profile is null.
    if (showBlockDialog) {
        ConfirmDialog(
            title = stringResource(R.string.detail_block_user),
            message = stringResource(R.string.detail_block_user_confirm, profile?.displayNameOrUsername ?: stringResource(R.string.detail_this_user)),
            confirmLabel = stringResource(R.string.action_block),
            onConfirm = { showBlockDialog = false; scope.launch { blockUserAction(userId, context) } },
            onDismiss = { showBlockDialog = false }
        )
    }
    // ReportDialog hands back a reason and details; they go with userId and the Context to
    // reportUserAction after the dialog is closed.
    if (showReportDialog) {
        ReportDialog(
            title = stringResource(R.string.detail_report_user),
            onDismiss = { showReportDialog = false },
            onSubmit = { reason, details -> showReportDialog = false; scope.launch { reportUserAction(userId, reason, details, context) } }
        )
    }
}
