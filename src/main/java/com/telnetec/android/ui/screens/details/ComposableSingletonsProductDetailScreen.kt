/*
 * Provides the icon-and-text content for a message-seller action as one shared row lambda.
 */
package com.telnetec.android.ui.screens.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnetec.android.R

/**
 * Holds composable lambdas that capture nothing, so one instance is shared
 * by every call site.
 */
@Suppress("FunctionName", "ktlint:standard:function-naming")
internal object ComposableSingletonsProductDetailScreen {
    /**
     * The RowScope receiver means the icon and the text are placed side by side by whatever
     * row-based container calls the lambda.
     */
    @JvmField
    internal val messageSellerLabel: @Composable RowScope.() -> Unit =
        @Composable {
            // A null content description makes the icon decorative, so accessibility services read
            // only the text beside it.
            Icon(Icons.Default.Email, null, modifier = Modifier.size(18.dp))
            // An 8.dp start padding separates the text from the 18.dp icon. Bold weight on top of
            // titleSmall makes the label stand out.
            Text(
                stringResource(R.string.detail_message_seller),
                modifier = Modifier.padding(start = 8.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
        }
}
