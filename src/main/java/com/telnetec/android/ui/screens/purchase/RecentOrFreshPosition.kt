package com.telnetec.android.ui.screens.purchase

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

// How long the current position may take before nearby filtering gives up.
private const val FRESH_POSITION_TIMEOUT_MS = 10_000L

// A cached fix older than this is not used as the position.
private const val MAX_POSITION_AGE_MS = 2 * 60 * 1000L

// The current device position, read with permission already granted (a SecurityException
// is caught too - callers treat a null as "no position"). A cached fix no older than
// maxAgeMs is used as-is; otherwise a current fix is requested from the enabled providers
// and awaited until the timeout.
@SuppressLint("MissingPermission")
suspend fun recentOrFreshPosition(
    context: Context,
    maxAgeMs: Long = MAX_POSITION_AGE_MS,
): Pair<Double, Double>? {
    // Without a LocationManager there is no position. Callers treat null as "unavailable".
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    val providers = listOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
        LocationManager.PASSIVE_PROVIDER,
    )
    val cached = providers
        .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
        .maxByOrNull { location -> location.elapsedRealtimeNanos }
    // The age is measured on the elapsed-realtime clock, so wall-clock changes do not affect it.
    // Nanoseconds are divided down to milliseconds. For example, a fix 90 s old gives 90 000 ms,
    // which is within the default 120 000 ms and is used; a fix 3 min old is not.
    if (cached != null && (SystemClock.elapsedRealtimeNanos() - cached.elapsedRealtimeNanos) / 1_000_000L <= maxAgeMs) {
        return cached.latitude to cached.longitude
    }
    // No fix, or one too old: request the current position from the enabled gps and
    // network providers.
    val live = providers.dropLast(1).filter { provider ->
        runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false)
    }
    // With no enabled provider there is nothing to wait for, so this returns null at once instead
    // of sitting out the timeout.
    if (live.isEmpty()) return null
    val fresh = withTimeoutOrNull(FRESH_POSITION_TIMEOUT_MS) {
        suspendCancellableCoroutine<Location?> { continuation ->
            val pending = live.toMutableSet()
            val cancels = mutableListOf<() -> Unit>()
            // The callbacks are delivered on the main thread, through mainExecutor or mainLooper.
            val mainLooper = Looper.getMainLooper()

            // Resumes with the first fix; a null answer only resumes once every provider
            // has answered without one.
            fun answer(provider: String, location: Location?) {
                // Ignores answers after the coroutine has resumed or been cancelled, and any
                // second answer from the same provider, because pending.remove returns false once
                // it has been removed.
                if (!continuation.isActive || !pending.remove(provider)) return
                // A null answer waits while other providers are still pending, so a provider with
                // no fix cannot pre-empt one that is still working on it.
                if (location == null && pending.isNotEmpty()) return
                // The first usable fix wins. Every outstanding request is cancelled before
                // resuming so no callback arrives later. Each cancel is wrapped so that one
                // failure does not skip the others.
                cancels.forEach { cancel -> runCatching { cancel() } }
                continuation.resume(location)
            }
            for (provider in live) {
                // getCurrentLocation needs API 30 (R). Older versions fall back to a one-shot
                // requestSingleUpdate on the main looper.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val signal = CancellationSignal()
                    cancels += { signal.cancel() }
                    val started = runCatching {
                        manager.getCurrentLocation(provider, signal, context.mainExecutor) { fix -> answer(provider, fix) }
                    }
                    // A request that throws when it starts counts as a null answer. This still
                    // removes the provider from pending, so the remaining ones can settle the
                    // result.
                    if (started.isFailure) answer(provider, null)
                } else {
                    val listener = LocationListener { fix -> answer(provider, fix) }
                    cancels += { manager.removeUpdates(listener) }
                    if (runCatching { manager.requestSingleUpdate(provider, listener, mainLooper) }.isFailure) {
                        answer(provider, null)
                    }
                }
            }
            // Covers the timeout path: when withTimeoutOrNull cancels the wait, every request is
            // withdrawn.
            continuation.invokeOnCancellation { cancels.forEach { cancel -> cancel() } }
        }
    }
    // Null here means the timeout ran out, or every provider answered without a fix.
    return fresh?.let { location -> location.latitude to location.longitude }
}
