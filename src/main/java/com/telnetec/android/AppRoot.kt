package com.telnetec.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telnetec.android.ui.RootView
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecTheme

/**
 * The whole UI: [TelneTecTheme] around [RootView]. MainActivity draws edge to edge, so the
 * system-bar insets are applied here, keeping content off the status and navigation bars.
 */
@Composable
fun AppRoot() {
    TelneTecTheme {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(TelneTecBackground)
                .windowInsetsPadding(WindowInsets.systemBars),
        ) {
            RootView()
        }
    }
}
