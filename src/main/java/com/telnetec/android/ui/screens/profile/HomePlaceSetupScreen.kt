/*
 * Shows a setup form where the user picks a Home place and sends it to
 * ServiceLocator.authService.setHomePlace from a coroutine tied to this composition. Three
 * remembered states drive the form: the picked request, a saving flag that disables both Save and
 * Skip, and an error message shown under the field. A successful save and a skip both go through
 * finish, which calls stopAskingForHomePlace and then pops the back stack. A failed save shows a
 * message and turns the buttons back on.
 */
package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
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
import com.telnetec.android.data.model.HomePlaceRequest
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.ui.components.HomePlaceField
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecOnPrimary
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.launch

// Lets the user pick a Home place with the shared HomePlaceField; saving it
// or skipping stops the server from asking again and closes the screen.
@Composable
fun HomePlaceSetupScreen(navController: NavController) {
    val context = LocalContext.current
    // Stays null until HomePlaceField reports a choice, and save does nothing while it is null.
    val state = remember { mutableStateOf<HomePlaceRequest?>(null) }
    val isSaving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Reads the state holders when it is called, not when it is defined, so each call sees the
    // current selection and saving flag.
    fun save() {
        val request = state.value
        // Repeats the canSave condition, so a call while a request is already running returns
        // without sending a second one.
        if (request == null || isSaving.value) return
        isSaving.value = true
        // Clears the previous failure so its message is hidden while the retry runs.
        error.value = null
        scope.launch {
            runCatching { ServiceLocator.authService.setHomePlace(request) }
                .onSuccess { finish(navController) }
                .onFailure {
                    // The generic profile error string is passed to userFacingMessage, and
                    // whatever it returns is shown below the field.
                    error.value = it.userFacingMessage(context.getString(R.string.profile_generic_error))
                    // Reset only on failure; on success the screen is popped, so the flag stays
                    // true and both buttons stay disabled until it leaves.
                    isSaving.value = false
                }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TelneTecBackground)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.home_place_setup_title), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.home_place_setup_subtitle), color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodyMedium)
        // The field gets the current request so it can show the pick; each new selection replaces
        // the previous one.
        HomePlaceField(request = state.value, onSelect = { state.value = it })

        if (error.value != null) {
            Text(error.value!!, color = TelneTecError, style = MaterialTheme.typography.bodySmall)
        }

        // Button is active once a place has been picked and no save is running.
        val canSave = state.value != null && !isSaving.value
        Button(
            onClick = ::save,
            enabled = canSave,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = TelneTecPrimary,
                contentColor = TelneTecOnPrimary,
                disabledContainerColor = TelneTecPrimary.copy(alpha = 0.4f),
                disabledContentColor = TelneTecOnPrimary,
            ),
            shape = RoundedCornerShape(12.dp),
        ) {
            // While saving, a spinner replaces the label; the button is disabled then, so it is
            // drawn with the 40% alpha container color.
            if (isSaving.value) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = TelneTecOnPrimary)
            } else {
                Text(stringResource(R.string.action_save), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            }
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // Disabled during a save so Skip cannot close the screen while a request is running.
            // Skipping calls finish directly, without setHomePlace.
            TextButton(onClick = { finish(navController) }, enabled = !isSaving.value) {
                Text(stringResource(R.string.home_place_setup_skip), color = TelneTecPrimary)
            }
        }
    }
}

private fun finish(navController: NavController) {
    // Runs before the pop on both the save and skip paths, so leaving the screen either way stops
    // the prompt.
    ServiceLocator.authService.stopAskingForHomePlace()
    navController.popBackStack()
}
