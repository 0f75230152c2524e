package com.telnetec.android.ui.screens.messaging

import androidx.navigation.NavController
import com.telnetec.android.data.model.APIConversation
import com.telnetec.android.data.remote.ConversationAPIService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun deleteConversation(scope: CoroutineScope, convService: ConversationAPIService, conversation: APIConversation?, navController: NavController) {
    // Nothing to delete before the conversation is loaded.
    val convId = conversation?.id ?: return
    scope.launch {
        // On failure the screen stays open, so the conversation is still shown.
        runCatching { convService.deleteConversation(convId) }
            // Runs only after the delete call succeeds, so the screen stays until then.
            .onSuccess { navController.popBackStack() }
    }
}
