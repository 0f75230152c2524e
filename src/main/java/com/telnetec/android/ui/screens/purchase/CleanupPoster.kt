/*
 * A callback taking a throwable or null that, whatever it receives, posts the cleanup list to run
 * on the given looper's thread.
 */
package com.telnetec.android.ui.screens.purchase

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope

class CleanupPoster(
    private val main: Looper,
    private val cleanups: List<() -> Unit>,
    private val scope: CoroutineScope,
) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        // A new Handler is built on each call, so the cleanups run later, not inside this call.
        Handler(main).post(CleanupRunner(cleanups, scope))
    }
}
