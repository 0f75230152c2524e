/*
 * Checks the purchase screens' helpers under Robolectric: turning a cooldown refusal into text,
 * timing the QR token's refetch and sizing its matrix, and finding a position through the location
 * providers. The answer test drives answer by hand inside a suspended coroutine. It shows that a
 * null from one provider leaves the wait open, and that the next fix resumes it and runs the
 * cleanups. The last test uses Robolectric's shadow LocationManager to disable the providers, then
 * enable one and feed it a fix.
 */
package com.telnetec.android.purchase

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.telnetec.android.R
import com.telnetec.android.data.model.PurchaseQrToken
import com.telnetec.android.data.remote.ApiException
import com.telnetec.android.ui.screens.purchase.answer
import com.telnetec.android.ui.screens.purchase.qrMatrix
import com.telnetec.android.ui.screens.purchase.recentOrFreshPosition
import com.telnetec.android.ui.screens.purchase.scanErrorMessage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the purchase screens rest on: error copy, the token's refresh, the position lookup. */
@RunWith(RobolectricTestRunner::class)
class PurchaseRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Builds a Conflict with the given error code and an optional wait in seconds, the two fields
     * scanErrorMessage reads here.
     */
    private fun error(code: String, retryAfter: Int? = null) =
        ApiException.Conflict("x").apply { errorCode = code; retryAfterSeconds = retryAfter }

    @Test
    fun cooldownMessageRoundsTheWaitUpToMinutes() {
        // The wait is rounded up: 61 s becomes 2 minutes, while exactly 60 s stays 1; with no wait
        // given, the plain cooldown message is used.
        assertEquals(context.getString(R.string.purchase_error_cooldown_minutes, 2), scanErrorMessage(context, error("COOLDOWN", 61)))
        assertEquals(context.getString(R.string.purchase_error_cooldown_minutes, 1), scanErrorMessage(context, error("COOLDOWN", 60)))
        assertEquals(context.getString(R.string.purchase_error_cooldown), scanErrorMessage(context, error("COOLDOWN")))
    }

    @Test
    fun qrCodeIsRefetchedAfterFourFifthsOfItsLifeAndDrawnSquare() {
        // 300 s times four fifths gives 240,000 ms; for 10 s four fifths would be 8,000 ms, yet
        // 30,000 is expected, so short lives get that floor.
        assertEquals(240_000L, PurchaseQrToken("t", ttlSeconds = 300).refreshDelayMs)
        assertEquals(30_000L, PurchaseQrToken("t", ttlSeconds = 10).refreshDelayMs)
        // qrMatrix may return null; here the 200 px request yields a square of exactly 200 by 200.
        val matrix = qrMatrix("token", 200)!!
        assertEquals(200, matrix.width)
        assertEquals(200, matrix.height)
    }

    @Test
    fun aNullAnswerWaitsForTheOtherProvidersAndTheFirstFixWins() {
        val cancelled = mutableListOf<String>()
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 52.5; longitude = 13.4 }
        val result = runBlocking {
            val scope = this
            suspendCancellableCoroutine<Location?> { cont ->
                val pending = mutableSetOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                val cleanups = listOf({ cancelled += "requests" })
                // A null from GPS must not resume the coroutine while the network provider is
                // still pending.
                answer(cont, pending, cleanups, scope, LocationManager.GPS_PROVIDER, null)
                assertTrue(cont.isActive)
                answer(cont, pending, cleanups, scope, LocationManager.NETWORK_PROVIDER, fix)
            }
        }
        assertEquals(52.5, result!!.latitude, 0.0)
        // The cleanup ran exactly once, when the fix won.
        assertEquals(listOf("requests"), cancelled)
    }

    @Test
    fun aRecentCachedFixIsUsedAndWithoutProvidersThereIsNoPosition() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // With both providers disabled there is nothing to ask, so the lookup yields null rather
        // than waiting.
        assertNull(runBlocking { recentOrFreshPosition(context) })

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.51
            longitude = 13.45
            // Stamping the fix with the current elapsed time makes it count as recent, so it is
            // used as the cached position.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        assertEquals(52.51 to 13.45, runBlocking { recentOrFreshPosition(context) })
    }
}
