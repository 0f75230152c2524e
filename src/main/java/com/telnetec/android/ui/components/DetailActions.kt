package com.telnetec.android.ui.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.Share
import com.telnetec.android.R

/**
 * Shared intent helpers for the detail screens' quick-action rows. Each returns a ready
 * [DetailAction]; opening falls back to a Toast when no app can handle the intent.
 */
object DetailActions {

    /** Open [intent]; a Toast instead of ActivityNotFound when no app can handle it. */
    private fun openOrToast(context: Context, intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast
                .makeText(context, R.string.detail_action_no_app, Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * The intent is built only when the card is clicked, using the captured context.
     */
    fun share(context: Context, label: String, text: String): DetailAction = DetailAction(Icons.Filled.Share, label) {
        shareText(context, text)
    }

    /** Opens the system `ACTION_SEND` chooser; not wrapped in [openOrToast]. */
    fun shareText(context: Context, text: String) {
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                },
                null,
            ),
        )
    }

    fun directions(context: Context, label: String, lat: Double, lon: Double, name: String? = null): DetailAction =
        DetailAction(Icons.Filled.NearMe, label) {
            // Uri.encode escapes spaces and parentheses in the name so they cannot break the q
            // label. For 48.85, 2.35 and "Café" this gives geo:48.85,2.35?q=48.85,2.35(Caf%C3%A9).
            // A null name leaves empty parentheses.
            val geo = Uri.parse("geo:$lat,$lon?q=$lat,$lon(${Uri.encode(name.orEmpty())})")
            val app = Intent(Intent.ACTION_VIEW, geo)          // a maps app, if one handles geo
            openOrToast(context, app)
        }

    fun website(context: Context, label: String, url: String): DetailAction = DetailAction(Icons.Filled.Language, label) {
        val target = if (url.startsWith("http")) url else "https://$url"
        openOrToast(context, Intent(Intent.ACTION_VIEW, Uri.parse(target)))
    }

    /** Same open path as [website], with its own icon. */
    fun tickets(context: Context, label: String, url: String): DetailAction = DetailAction(Icons.Filled.ConfirmationNumber, label) {
        val target = if (url.startsWith("http")) url else "https://$url"
        openOrToast(context, Intent(Intent.ACTION_VIEW, Uri.parse(target)))
    }

    fun call(context: Context, label: String, phone: String): DetailAction = DetailAction(Icons.Filled.Call, label) {
        // ACTION_DIAL only pre-fills the dialer and places no call, so no call permission is
        // needed.
        openOrToast(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
    }

    /** ACTION_INSERT against the calendar provider; begin, end and location are added only
     *  when given. */
    fun addToCalendar(
        context: Context,
        label: String,
        title: String,
        beginMillis: Long?,
        endMillis: Long?,
        location: String?,
    ): DetailAction = DetailAction(Icons.Filled.CalendarMonth, label) {
        val intent = Intent(Intent.ACTION_INSERT).apply {
            data = CalendarContract.Events.CONTENT_URI
            putExtra(CalendarContract.Events.TITLE, title)
            // Each extra is added only when non-null. A missing begin or end leaves the calendar
            // app's own defaults. Times are epoch milliseconds.
            beginMillis?.let { putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, it) }
            endMillis?.let { putExtra(CalendarContract.EXTRA_EVENT_END_TIME, it) }
            location?.let { putExtra(CalendarContract.Events.EVENT_LOCATION, it) }
        }
        openOrToast(context, intent)
    }
}
