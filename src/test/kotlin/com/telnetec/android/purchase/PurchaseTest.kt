package com.telnetec.android.purchase

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import com.google.zxing.client.android.Intents
import com.telnetec.android.AppTestBase
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.TestUser
import com.telnetec.android.data.model.LocationRequest
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Purchase QR and purchase scan, from MainActivity against the stand-in. The camera is a device:
 * the test hands back the scanned text as the scan activity's result.
 */
class PurchaseTest : AppTestBase() {
    private val host = "host@telnetec.example" to "host-pass-1"

    private fun qrToken(): String = runBlocking { ServiceLocator.purchaseService.fetchQrToken().token }

    private fun hostPlace(): String {
        signIn(host.first, host.second)
        val name = "Kasse ${System.nanoTime() % 100000}"
        runBlocking { ServiceLocator.locationService.createLocation(LocationRequest(name = name, latitude = 52.51, longitude = 13.45)) }
        return name
    }

    /** Opens the scan screen from the profile tab and picks [place]. */
    private fun openScan(place: String) {
        launchApp()
        openProfileTab()
        tap(str(R.string.purchase_scan_title))
        tap(place)
    }

    /** Taps Scan and lets the camera "read" [text]. */
    private fun scan(text: String) {
        tap(str(R.string.purchase_scan_action))
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            val started = shadow.nextStartedActivityForResult
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        }
        compose.waitForIdle()
    }

    @Test
    fun aHostScansACustomersCodeAndBothGetTheirPoints() {
        val customer: TestUser = signUp("customer")
        launchApp()
        openProfileTab()
        tap(str(R.string.purchase_my_code_title))
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription(str(R.string.purchase_my_code_title)).fetchSemanticsNodes().isNotEmpty()
        }
        // The stand-in hands out the same unused code again: the one on screen.
        val token = qrToken()
        scenario?.close()

        val place = hostPlace()
        openScan(place)
        scan(token)
        waitForText(str(R.string.purchase_scan_success))
        waitForText(customer.username)
        waitForText(str(R.string.purchase_scan_points, 10, 2))

        openHistory()
        waitForText(str(R.string.honeydrops_action_purchase_scan_host))
        signIn(customer.email, customer.password)
        openHistory()
        waitForText(str(R.string.honeydrops_action_purchase_scan_customer))
    }

    /** Opens the app anew on the HoneyDrop history of the signed-in account. */
    private fun openHistory() {
        scenario?.close()
        launchApp()
        openProfileTab()
        tap(str(R.string.honeydrops_view_history))
    }

    @Test
    fun ownUsedAndTooEarlyCodesShowTheirMessages() {
        val customer = signUp("buyer")
        val first = qrToken()
        val place = hostPlace()
        val own = qrToken()
        openScan(place)
        scan(first)
        waitForText(str(R.string.purchase_scan_success))

        scan(own)
        waitForText(str(R.string.purchase_error_self_scan))
        scan(first)
        waitForText(str(R.string.purchase_error_token_used))

        scenario?.close()
        signIn(customer.email, customer.password)
        val second = qrToken()
        signIn(host.first, host.second)
        openScan(place)
        scan(second)
        waitForText(str(R.string.purchase_error_cooldown_minutes, 60))
    }
}
