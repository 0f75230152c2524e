/*
 * Compose helper that resolves formatRelativeShort resource ids against the current Context to
 * produce localized short relative ages.
 */
package com.telnetec.android.data.model

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
fun relativeShortText(value: String?): String {
    val ctx = LocalContext.current
    return DateUtils.formatRelativeShort(value) { resId, amount -> ctx.getString(resId, amount) }
}
