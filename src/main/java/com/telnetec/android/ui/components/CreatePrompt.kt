package com.telnetec.android.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.data.Session
import com.telnetec.android.ui.theme.TelneTecOnPrimary
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.telnetec.android.ui.theme.TelneTecSurface

/** "No location found" suggestion with a create button, for a search query without matches;
 *  [onCreate] starts creating a location. */
@Composable
fun NoLocationFoundPrompt(
    query: String,
    onCreate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(TelneTecSurface, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            stringResource(R.string.no_location_found, query),
            style = MaterialTheme.typography.bodyMedium,
            color = Color.White,
            fontWeight = FontWeight.Medium,
        )
        Button(
            onClick = onCreate,
            colors = ButtonDefaults.buttonColors(
                containerColor = TelneTecPrimary,
                contentColor = TelneTecOnPrimary,
            ),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.create_location_now)) }
    }
}

/** Prompt for accounts that can't create content; the confirm button opens the ambassador page. */
@Composable
fun AmbassadorDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.ambassador_dialog_title)) },
        text = { Text(stringResource(R.string.ambassador_dialog_message)) },
        confirmButton = {
            val open = remember(context, onDismiss) {
                {
                    // Any exception from startActivity, such as no app able to open the link, is
                    // swallowed so a tap never crashes the dialog.
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AMBASSADOR_URL)))
                    }
                    // Runs whether or not the page opened, so the dialog always closes after the
                    // confirm tap.
                    onDismiss()
                }
            }
            TextButton(onClick = open) { Text(stringResource(R.string.ambassador_dialog_confirm)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}

/** Create-location gate: its trigger runs [onCreate] when the current user can create content, or
 *  shows the [AmbassadorDialog] otherwise. The gate's content has to be placed in the tree once. */
@Composable
fun rememberCreateLocationGate(onCreate: () -> Unit): CreateLocationGate {
    // Plain remember, so an open dialog is not restored after the activity is recreated.
    val showAmbassador = remember { mutableStateOf(false) }
    // Reads the session at tap time, not at composition, so a user who signs in or gains rights
    // later gets onCreate; a null user counts as unable to create.
    val trigger: () -> Unit = remember(onCreate) {
        { if (Session.currentUser?.canCreateContent == true) onCreate() else showAmbassador.value = true }
    }
    // Each placement of this content shows its own dialog, which is why it must be placed exactly
    // once.
    val content: @Composable () -> Unit = {
        if (showAmbassador.value) {
            // Remembered so the dialog gets the same dismiss lambda on every recomposition.
            val dismiss = remember { { showAmbassador.value = false } }
            AmbassadorDialog(onDismiss = dismiss)
        }
    }
    return CreateLocationGate(trigger, content)
}

/** What [rememberCreateLocationGate] returns: [request] opens the create flow or the ambassador
 *  dialog, and [dialog] is the content that shows that dialog. */
class CreateLocationGate(val request: () -> Unit, val dialog: @Composable () -> Unit)

const val AMBASSADOR_URL = "https://makerapp.example/ambassador/"
