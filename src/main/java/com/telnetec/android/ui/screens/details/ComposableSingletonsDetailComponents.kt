/*
 * Provides fixed button labels and a text-field placeholder, each reading its text from a string
 * resource when composed.
 */
package com.telnetec.android.ui.screens.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.telnetec.android.R

/**
 * Holds composable lambdas that capture nothing, so one instance is shared
 * by every call site.
 */
@Suppress("FunctionName", "ktlint:standard:function-naming")
internal object ComposableSingletonsDetailComponents {
    /**
     * Draws nothing, which gives a RowScope slot an empty body where no trailing actions should
     * appear.
     */
    @JvmField
    internal val noTrailingActions: @Composable RowScope.() -> Unit =
        @Composable {
        }

    /**
     * Its content is the same as cancelLabel's, but it is a separate instance, so the two are not
     * the same object.
     */
    @JvmField
    internal val cancelReportLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.action_cancel))
        }

    /**
     * It is typed without a RowScope receiver, so it fits slots that take a plain composable.
     */
    @JvmField
    internal val additionalDetailsPlaceholder: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.detail_additional_details_optional))
        }

    @JvmField
    internal val reportLabel: @Composable RowScope.() -> Unit =
        @Composable {
            // A fixed ARGB color is set here, so this label keeps that color whatever the theme
            // is.
            Text(text = stringResource(R.string.action_report), color = Color(0xFFFF5252))
        }

    @JvmField
    internal val cancelLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.action_cancel))
        }
}
