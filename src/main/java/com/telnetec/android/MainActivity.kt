package com.telnetec.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

/**
 * Single-activity entry point. Edge-to-edge + Compose only — the whole UI is [AppRoot].
 *
 * ```
 * STARTUP:
 *   TelneTecApp.onCreate() runs first (before any Activity is created)
 *   OS creates MainActivity
 *     └─► onCreate()
 *           ├─► enableEdgeToEdge()
 *           │    • draws content behind status bar and navigation bar
 *           └─► setContent { }
 *                • hands the Compose UI tree (AppRoot) to Android
 * ```
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before setContent so the first frame already draws behind the system bars; AppRoot
        // has to apply the bar insets itself.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            AppRoot()
        }
    }
}
