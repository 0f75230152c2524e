/*
 * Draws a small credit label over media and makes it tappable only when the credit link passes an
 * http(s) check. MediaCreditLine validates through safeCreditLink and opens the link through
 * openCreditLink.
 */
package com.telnetec.android.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.data.model.EntityMedia
import com.telnetec.android.data.model.MediaType

/**
 * Diskret kreditering "Foto/Film: <namn>" för media. Länkar till `creditUrl` endast när
 * den är en http(s)-adress.
 */
@Composable
fun MediaCreditLine(media: EntityMedia?, modifier: Modifier = Modifier) {
    // A null media item or a blank credit name both give an empty string, so nothing at all is
    // drawn.
    val name = media?.creditName?.trim().orEmpty()
    if (name.isEmpty()) return
    // Only VIDEO selects the film wording; every other type, and null media, uses the photo
    // wording.
    val prefix = if (media?.type == MediaType.VIDEO) R.string.media_credit_video else R.string.media_credit_photo
    val text = stringResource(prefix, name)
    val url = safeCreditLink(media?.creditUrl)
    val ctx = LocalContext.current
    // A valid link gets 0.9 opacity, an underline and a click handler; without one, the text drops
    // to 0.7 and cannot be tapped.
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        color = Color.White.copy(alpha = if (url != null) 0.9f else 0.7f),
        textDecoration = if (url != null) TextDecoration.Underline else null,
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color.Black.copy(alpha = 0.45f))
            .then(
                if (url != null) Modifier.clickable { openCreditLink(ctx, url) } else Modifier,
            )
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/** Returnerar den trimmade adressen om den är http(s), annars null. */
fun safeCreditLink(rawUrl: String?): String? {
    val s = rawUrl?.trim().orEmpty()
    if (s.isEmpty()) return null
    val l = s.lowercase()
    return if (l.startsWith("http://") || l.startsWith("https://")) s else null
}

private fun openCreditLink(context: Context, url: String) {
    // Any exception from startActivity, such as no app handling the address, is caught, so the tap
    // simply does nothing.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
