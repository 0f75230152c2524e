/*
 * A Runnable that calls each cleanup in list order, dropping any failure so the later cleanups
 * still run.
 */
package com.telnetec.android.ui.screens.purchase

import kotlinx.coroutines.CoroutineScope

class CleanupRunner(
    private val cleanups: List<() -> Unit>,
    private val scope: CoroutineScope,
) : Runnable {
    override fun run() {
        cleanups.forEach { runCatching(it) }
    }
}
