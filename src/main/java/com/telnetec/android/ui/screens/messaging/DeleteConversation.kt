package com.telnetec.android.ui.screens.messaging

import androidx.navigation.NavController
import com.telnetec.android.data.remote.ConversationAPIService

suspend fun deleteConversation(navController: NavController, convService: ConversationAPIService, convId: String) {
    // Failures are ignored; the screen is left either way.
    runCatching { convService.deleteConversation(convId) }
    // Runs only after the delete call returns or throws, so the screen stays until then.
    navController.popBackStack()
}
