/*
 * Holds the shared placeholder views that screens show while loading, after a failure, or when a
 * list has nothing in it. Each view is stateless and draws only from its arguments, with white
 * text.
 */
package com.telnetec.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecOnPrimary
import com.telnetec.android.ui.theme.TelneTecPrimary

/** A centred spinner that fills the space it is given. */
@Composable
fun LoadingView(modifier: Modifier = Modifier) {
    // The caller's modifier comes first and fillMaxSize is added after it, so the spinner always
    // claims all the space its parent allows.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = TelneTecPrimary)
    }
}

/** A centred error [message] with a retry button that calls [onRetry]; without [onRetry], no button. */
@Composable
fun ErrorView(message: String, onRetry: (() -> Unit)? = null) {
    // spacedBy with CenterVertically keeps 12dp between the message and the button and centres the
    // pair in the full-size column.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = Color.White, textAlign = TextAlign.Center)
        // With no retry callback only the message is drawn, so a failure the user can't retry from
        // shows no dead button.
        if (onRetry != null) {
            Button(
                onClick = onRetry,
                colors = ButtonDefaults.buttonColors(containerColor = TelneTecPrimary, contentColor = TelneTecOnPrimary),
            ) {
                Text(text = stringResource(R.string.action_retry))
            }
        }
    }
}

/** An icon, a title and an optional [subtitle] telling why a list is empty. */
@Composable
fun EmptyStateView(icon: ImageVector, title: String, subtitle: String? = null) {
    // Unlike the other two views, this one fills only the width and wraps its height, so it can
    // sit among other items in a list.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp, horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, tint = Color.White.copy(alpha = 0.4f), modifier = Modifier.size(48.dp))
        Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // A null subtitle leaves the line out altogether; an empty one still adds an empty Text
        // and its 8dp gap.
        subtitle?.let {
            Text(it, color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        }
    }
}
