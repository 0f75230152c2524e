/*
 * Shows a heart icon button that flips its local favorite state as soon as it is tapped, then runs
 * the suspend toggle in a coroutine bound to this composition. If toggle throws anything other
 * than cancellation, the state flips back and onChanged is called again with the restored value.
 * The isFavorite argument seeds the local state and replaces it whenever the caller passes a
 * different value.
 */
package com.telnetec.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecPrimary

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Heart toggle button with optimistic UI and revert-on-error.
 *
 * @param toggle  suspend fn that receives the desired new state (true = add, false = remove).
 * @param onChanged optional callback with the new favorite state.
 */
@Composable
fun FavoriteButton(
    isFavorite: Boolean,
    modifier: Modifier = Modifier,
    onChanged: ((Boolean) -> Unit)? = null,
    toggle: suspend (Boolean) -> Unit,
) {
    // Keyed on isFavorite, so if the caller changes it (for example, false to true), any local
    // optimistic value is dropped and favorite restarts from the new argument.
    var favorite by remember(isFavorite) { mutableStateOf(isFavorite) }
    // This scope is cancelled when the button leaves composition, and any toggle still running is
    // cancelled with it.
    val scope = rememberCoroutineScope()

    IconButton(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.4f), CircleShape),
        onClick = {
            val newValue = !favorite
            favorite = newValue   // optimistic
            onChanged?.invoke(newValue)
            scope.launch {
                try {
                    toggle(newValue)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown rather than handled, so leaving the screen
                    // mid-request does not count as a failure and does not revert the state.
                    throw e
                } catch (e: Exception) {
                    // Revert on error
                    favorite = !newValue
                    // Example: tapping while not a favorite sets newValue to true; if toggle
                    // fails, favorite goes back to false and onChanged receives false.
                    onChanged?.invoke(!newValue)
                }
            }
        },
    ) {
        Icon(
            imageVector = if (favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
            contentDescription = stringResource(R.string.favorite),
            tint = if (favorite) TelneTecPrimary else Color.White,
        )
    }
}
