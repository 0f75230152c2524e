/*
 * Shows one post in full: the post loads through the post service, and its comments load only once
 * the post is there. The screen owns all comment state and passes it to the comment helpers, which
 * update it from their coroutines. CommentsSection turns the flat comment list into indented
 * threads with commentThreads, and each comment appears as a CommentRow. Its callbacks only record
 * which comment to delete or report. The confirm and report dialogs at the bottom of
 * PostDetailScreen then launch the actual calls.
 */
package com.telnetec.android.ui.screens.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.Session
import com.telnetec.android.data.model.APIComment
import com.telnetec.android.data.model.APIPost
import com.telnetec.android.data.model.DateUtils
import com.telnetec.android.data.model.relativeShortText
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.ui.components.DetailActionBar
import com.telnetec.android.ui.components.DetailActions
import com.telnetec.android.ui.components.ErrorView
import com.telnetec.android.ui.components.FavoriteButton
import com.telnetec.android.ui.components.HeroHeader
import com.telnetec.android.ui.components.LoadingView
import com.telnetec.android.ui.components.RemoteImage
import com.telnetec.android.ui.components.WebShareLink
import com.telnetec.android.ui.navigation.openCategory
import com.telnetec.android.ui.navigation.openLocation
import com.telnetec.android.ui.navigation.openUser
import com.telnetec.android.ui.screens.messaging.ConfirmDialog
import com.telnetec.android.ui.screens.messaging.ReportDialog
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.launch

// Post detail: hero with media, body, actions (website, share), categories and tags, then the
// comments with replies, paging back through older ones, and the comment field.

/**
 * Comments in reading order with their depth: each top-level comment followed by its replies,
 * and theirs, one level deeper each, in the order given (oldest first). Deleted comments are left
 * out; a reply whose parent is not in the list (deleted, or on an older page not yet loaded)
 * stands at the top level.
 */
fun commentThreads(comments: List<APIComment>): List<Pair<APIComment, Int>> {
    // Deleted comments are dropped before the ids are collected, so a reply to a deleted comment
    // finds no parent and moves to the top level.
    val visible = comments.filterNot { it.isDeleted }
    val ids = visible.map { it.id }.toSet()
    // Only replies whose parent is visible are grouped here; every other visible comment becomes a
    // root at the filter below. groupBy keeps the input order inside each group, so siblings stay
    // oldest first.
    val replies = visible.filter { it.parentCommentId in ids }.groupBy { it.parentCommentId }
    val out = ArrayList<Pair<APIComment, Int>>()
    fun add(comment: APIComment, depth: Int) {
        out.add(comment to depth)
        // Depth-first: a comment is written before its replies, and each level adds one. For
        // example, A, B replying to A, C replying to B, and D replying to an id not in the list
        // give (A,0), (B,1), (C,2), (D,0).
        replies[comment.id].orEmpty().forEach { add(it, depth + 1) }
    }
    // The roots are the complement of the grouped replies: comments whose parent id is not among
    // the visible ids. Roots keep the order they had in the list.
    visible.filter { it.parentCommentId !in ids }.forEach { add(it, 0) }
    return out
}

/**
 * Takes only the post id and loads everything itself; navController serves back, edit, and the
 * profile, category and location links.
 */
@Composable
fun PostDetailScreen(navController: NavController, postId: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected as state, so signing in or out recomposes the comment field and the menus without
    // a reload.
    val isAuthenticated by ServiceLocator.authService.isAuthenticated.collectAsState()
    var post by remember { mutableStateOf<APIPost?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only ever incremented; each change restarts the LaunchedEffect below.
    var retryCount by remember { mutableIntStateOf(0) }
    // Set by the delete button in the top bar and read once the post is shown.
    var showDeleteDialog by remember { mutableStateOf(false) }
    // The comment helpers write these states themselves.
    val comments = remember { mutableStateOf<List<APIComment>>(emptyList()) }
    // Drives the load-more button; loadComments sets it to false when the response gives no value.
    val hasMore = remember { mutableStateOf(false) }
    // True while an older page is loading; it disables the load-more button so a second tap cannot
    // start a parallel load.
    val isLoadingMore = remember { mutableStateOf(false) }
    val isSending = remember { mutableStateOf(false) }
    // The comment being answered, or null for a top-level comment. A row's reply link sets it, and
    // the cancel button clears it.
    val replyingTo = remember { mutableStateOf<APIComment?>(null) }
    val newCommentText = remember { mutableStateOf("") }
    // A non-null value opens the delete confirmation further down. The same holds for
    // commentToReport and the report dialog.
    var commentToDelete by remember { mutableStateOf<APIComment?>(null) }
    var commentToReport by remember { mutableStateOf<APIComment?>(null) }

    // Keyed on postId and retryCount, so the error view's retry reruns both loads. The comments
    // load after the post shows.
    LaunchedEffect(postId, retryCount) {
        // Reset on every run, so a retry shows the loading view instead of the old error.
        isLoading = true
        error = null
        try {
            post = ServiceLocator.postService.fetchPost(postId)
        } catch (e: Exception) {
            // The message comes from userFacingMessage, called with the generic could-not-load
            // text, and ends up in the error view.
            error = e.userFacingMessage(context.getString(R.string.detail_could_not_load_post))
        }
        isLoading = false
        // loadComments catches its own failures, so a comment error never reaches the error view
        // of the post.
        if (post != null) loadComments(postId, comments, hasMore)
    }

    // Copied to a local val because a delegated var cannot be smart-cast; after the null check, p
    // is an APIPost.
    val p = post
    // Loading is checked first, so neither a stale error nor a stale post shows while a load runs.
    when {
        isLoading -> LoadingView(Modifier.fillMaxSize().background(TelneTecBackground))
        p == null -> Box(Modifier.fillMaxSize().background(TelneTecBackground)) {
            // Without an error message it falls back to the same generic text. Retry bumps
            // retryCount and so reruns the whole load.
            ErrorView(error ?: stringResource(R.string.detail_could_not_load_post), { retryCount++ })
        }

        else -> {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(TelneTecBackground)
                    .verticalScroll(rememberScrollState())
            ) {
                Box {
                    // A post without media gives the hero an empty list.
                    HeroHeader(p.media ?: emptyList()) {
                        HeroTitle(p.title, p.categories, { navController.openCategory(it.id) })
                    }
                    DetailTopBarOverlay(
                        onBack = { navController.popBackStack() },
                        modifier = Modifier.align(Alignment.TopCenter),
                    ) {
                        // The toggle passes the post and the requested state to setFavorite.
                        FavoriteButton(isFavorite = p.favorited, toggle = { setFavorite(p, it) })
                        // Edit and delete are for those who can manage the post.
                        if (p.canManage) {
                            // Edit navigates to the editPost route with the post id. Delete only
                            // opens the confirm dialog; nothing is deleted until it is confirmed.
                            ManageButtons(onEdit = { navController.navigate("editPost/${p.id}") }, onDelete = { showDeleteDialog = true })
                        }
                    }
                }

                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // Author and date; the author opens their profile.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            stringResource(R.string.detail_posted_by),
                            modifier = Modifier.clickable { navController.openUser(p.creator) },
                            style = MaterialTheme.typography.labelMedium,
                            color = TelneTecPrimary,
                        )
                        // The date is shown only when createdAt is present, after a middle dot.
                        p.createdAt?.let {
                            Text(
                                " · ${DateUtils.formatDateTime(it)}",
                                style = MaterialTheme.typography.labelMedium,
                                color = Color.White.copy(alpha = 0.6f),
                            )
                        }
                    }

                    // The row appears only when the post has a location name. It is tappable only
                    // when there is also a location id, captured in a local so the click lambda
                    // can use it.
                    p.locationName?.let { name ->
                        val locationId = p.location
                        Row(
                            modifier = if (locationId != null) Modifier.clickable { navController.openLocation(locationId) } else Modifier,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // No content description, because the place name next to it says what
                            // the icon means.
                            Icon(Icons.Default.Place, null, Modifier.size(16.dp), tint = TelneTecPrimary)
                            Text(name, Modifier.padding(start = 4.dp), style = MaterialTheme.typography.bodySmall, color = Color.White)
                        }
                    }

                    // The body is the post itself, so it shows in full.
                    p.description?.takeIf { it.isNotEmpty() }?.let { body ->
                        Text(body, style = MaterialTheme.typography.bodyLarge, color = Color.White.copy(alpha = 0.9f))
                    }

                    // The website action appears only for a non-empty sourceUrl; the share action
                    // is always there.
                    DetailActionBar(buildList {
                        p.sourceUrl?.takeIf { it.isNotEmpty() }?.let { add(DetailActions.website(context, stringResource(R.string.detail_website), it)) }
                        // The share text is the title, then the description and source URL when
                        // present, then the web link. For example, title "Fair", description
                        // "Open" and no URL give "Fair\n\nOpen\n\n" followed by the link.
                        add(DetailActions.share(context, stringResource(R.string.action_share), buildString {
                            append(p.title)
                            p.description?.let { append("\n\n$it") }
                            p.sourceUrl?.let { append("\n$it") }
                            append("\n\n${WebShareLink.url(WebShareLink.Kind.POST, p.id)}")
                        }))
                    })

                    // The categories section is left out entirely when there are none.
                    p.categories?.takeIf { it.isNotEmpty() }?.let { cats ->
                        CategoriesSection(cats) { navController.openCategory(it.id) }
                    }
                    TagsSection(p.tagsArray)

                    // Plain values are read here so this screen recomposes when they change.
                    // replyingTo and newCommentText go down as states because the section writes
                    // them directly.
                    CommentsSection(
                        post = p,
                        isAuthenticated = isAuthenticated,
                        comments = comments.value,
                        hasMore = hasMore.value,
                        isLoadingMore = isLoadingMore.value,
                        isSending = isSending.value,
                        replyingTo = replyingTo,
                        newCommentText = newCommentText,
                        onLoadMore = { scope.launch { loadMoreComments(postId, isLoadingMore, comments, hasMore) } },
                        onSend = {
                            val text = newCommentText.value.trim()
                            scope.launch { sendComment(postId, text, context, isSending, replyingTo, newCommentText, comments, hasMore) }
                        },
                        onOpenAuthor = { navController.openUser(it.author) },
                        onDelete = { commentToDelete = it },
                        onReport = { commentToReport = it },
                    )
                }
            }

            if (showDeleteDialog) {
                // onConfirm hides the dialog before launching deletePostAction, so it closes at
                // once rather than after the call.
                ConfirmDialog(
                    title = stringResource(R.string.detail_delete_post),
                    message = stringResource(R.string.detail_delete_confirm_message, p.title),
                    confirmLabel = stringResource(R.string.action_delete),
                    onConfirm = { showDeleteDialog = false; scope.launch { deletePostAction(p, navController, context) } },
                    onDismiss = { showDeleteDialog = false },
                )
            }
        }
    }

    // Placed outside the when so it does not depend on which branch is showing. The comment is
    // captured as c, so clearing the state does not lose the target before deleteComment runs.
    commentToDelete?.let { c ->
        ConfirmDialog(
            title = stringResource(R.string.detail_delete_comment),
            message = stringResource(R.string.detail_delete_comment_confirm),
            confirmLabel = stringResource(R.string.action_delete),
            onConfirm = { commentToDelete = null; scope.launch { deleteComment(postId, c, context, comments, hasMore) } },
            onDismiss = { commentToDelete = null },
        )
    }
    // The shared report dialog asks for the reason; reportComment sends it, naming the author.
    commentToReport?.let { c ->
        ReportDialog(
            onDismiss = { commentToReport = null },
            onSubmit = { reason, details -> commentToReport = null; scope.launch { reportComment(c, reason, details, context) } },
        )
    }
}

/**
 * The comments of [post]: turned off, or the threads with "Load more" for older pages and, for a
 * signed-in user allowed to comment, the field to write a comment or a reply.
 */
@Composable
private fun CommentsSection(
    post: APIPost,
    isAuthenticated: Boolean,
    comments: List<APIComment>,
    hasMore: Boolean,
    isLoadingMore: Boolean,
    isSending: Boolean,
    replyingTo: MutableState<APIComment?>,
    newCommentText: MutableState<String>,
    onLoadMore: () -> Unit,
    onSend: () -> Unit,
    onOpenAuthor: (APIComment) -> Unit,
    onDelete: (APIComment) -> Unit,
    onReport: (APIComment) -> Unit,
) {
    // Rebuilt from the flat list on each recomposition, so new pages, sends and deletes show up in
    // their thread without further bookkeeping.
    val threads = commentThreads(comments)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The count is the number of threaded entries, so it includes replies, leaves out deleted
        // comments, and covers only loaded pages. For example, three loaded comments with one
        // deleted give "(2)".
        Text(
            if (threads.isEmpty()) stringResource(R.string.detail_comments) else "${stringResource(R.string.detail_comments)} (${threads.size})",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = Color.White,
        )
        // Writing needs both a signed-in user and the post's own permission; this one flag
        // controls the reply links, the empty-list wording and the field.
        val canWrite = isAuthenticated && post.canComment
        // With comments turned off, only this notice shows: no threads, no load-more button and no
        // field.
        if (!post.commentsAllowed) {
            Text(stringResource(R.string.detail_comments_disabled), style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.6f))
        } else {
            // Placed above the threads because older pages load in front of the ones already
            // shown.
            if (hasMore) {
                TextButton(onClick = onLoadMore, enabled = !isLoadingMore) {
                    Text(stringResource(R.string.detail_load_more), color = TelneTecPrimary)
                }
            }
            // Users who can write are invited to comment first; everyone else just reads that
            // there are no comments yet.
            if (threads.isEmpty()) {
                Text(
                    stringResource(if (canWrite) R.string.detail_be_first_to_comment else R.string.detail_no_comments_yet),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White.copy(alpha = 0.6f),
                )
            }
            threads.forEach { (comment, depth) ->
                CommentRow(
                    comment = comment,
                    depth = depth,
                    isOwn = comment.author == Session.currentUserId,
                    signedIn = isAuthenticated,
                    canReply = canWrite,
                    onReply = { replyingTo.value = comment },
                    onOpenAuthor = { onOpenAuthor(comment) },
                    onDelete = { onDelete(comment) },
                    onReport = { onReport(comment) },
                )
            }

            when {
                // Signed-in users who may not comment on this post get neither the prompt nor the
                // field.
                !isAuthenticated -> Text(stringResource(R.string.detail_log_in_to_comment), style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.6f))
                canWrite -> {
                    // The banner names the reply target; it stays until it is cancelled or
                    // replyingTo changes.
                    replyingTo.value?.let { target ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "${stringResource(R.string.detail_replying_to)} ${target.displayNameOrUsername}",
                                Modifier.weight(1f),
                                style = MaterialTheme.typography.labelMedium,
                                color = Color.White.copy(alpha = 0.8f),
                            )
                            // Cancel clears the target, so the next send is a top-level comment
                            // again.
                            TextButton(onClick = { replyingTo.value = null }, content = ComposableSingletonsPostDetailScreen.cancelReplyLabel)
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = newCommentText.value,
                            onValueChange = { newCommentText.value = it },
                            placeholder = {
                                Text(
                                    stringResource(if (replyingTo.value != null) R.string.detail_write_reply else R.string.detail_write_comment),
                                    color = Color.White.copy(alpha = 0.4f),
                                )
                            },
                            modifier = Modifier.weight(1f),
                        )
                        // Enabled only for non-blank text while no send is running; onSend trims
                        // the text before sending it.
                        IconButton(
                            onClick = onSend,
                            enabled = newCommentText.value.isNotBlank() && !isSending,
                        ) {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.send), tint = TelneTecPrimary)
                        }
                    }
                }
            }
        }
    }
}

/** One comment: avatar, author, age, text, and reply plus a menu to delete one's own or report another's. */
@Composable
private fun CommentRow(
    comment: APIComment,
    depth: Int,
    isOwn: Boolean,
    signedIn: Boolean,
    canReply: Boolean,
    onReply: () -> Unit,
    onOpenAuthor: () -> Unit,
    onDelete: () -> Unit,
    onReport: () -> Unit,
) {
    // Each row keeps its own menu flag, so opening one menu leaves the others closed.
    var showMenu by remember { mutableStateOf(false) }
    // Every reply is indented one step, however deep it sits.
    Row(Modifier.fillMaxWidth().padding(start = (depth.coerceAtMost(1) * 32).dp)) {
        // The avatar circle opens the author's profile, just like the name next to it.
        Box(
            Modifier.size(32.dp).background(TelneTecPrimary.copy(alpha = 0.3f), CircleShape).clickable(onClick = onOpenAuthor),
            contentAlignment = Alignment.Center,
        ) {
            // Without an avatar, the circle shows the uppercased first character of the display
            // name, for example "x_user" becomes "X".
            if (comment.avatar != null) RemoteImage(comment.avatar, Modifier.size(32.dp))
            else Text(comment.displayNameOrUsername.take(1).uppercase(), color = TelneTecPrimary, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f).padding(start = 10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    comment.displayNameOrUsername,
                    modifier = Modifier.clickable(onClick = onOpenAuthor),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                )
                // The age is relative text built from createdAt and follows the name after a
                // middle dot.
                Text(
                    " · ${relativeShortText(comment.createdAt)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White.copy(alpha = 0.5f),
                )
            }
            Text(comment.content, style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = 0.9f))
            // The reply link appears only when the user can write on this post.
            if (canReply) {
                Text(
                    stringResource(R.string.detail_reply),
                    modifier = Modifier.clickable(onClick = onReply).padding(vertical = 2.dp),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = TelneTecPrimary,
                )
            }
        }
        // Signed-out users get no menu at all, since both of its actions need an account.
        if (signedIn) {
            Box {
                IconButton(onClick = { showMenu = true }, modifier = Modifier.size(28.dp), content = ComposableSingletonsPostDetailScreen.commentMoreIcon)
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    // Exactly one action per comment: delete on one's own, report on anyone
                    // else's. Both close the menu before calling back.
                    if (isOwn) {
                        DropdownMenuItem(text = ComposableSingletonsPostDetailScreen.deleteCommentLabel, onClick = { showMenu = false; onDelete() })
                    } else {
                        DropdownMenuItem(text = ComposableSingletonsPostDetailScreen.reportCommentLabel, onClick = { showMenu = false; onReport() })
                    }
                }
            }
        }
    }
}
