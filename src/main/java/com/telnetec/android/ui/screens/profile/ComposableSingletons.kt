/*
 * Holds Compose content lambdas for profile screen icons, labels and confirmation messages. Each
 * is stored once as a val in a nested object, so every caller reuses the same lambda instead of
 * building a new one. Only the lambda itself is fixed: stringResource runs each time a lambda is
 * invoked during composition, so the text follows the current configuration's resources. Lambdas
 * with a RowScope receiver can only be invoked from a RowScope, while the others can be invoked
 * anywhere in composition.
 */
package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecPrimary

internal object ComposableSingletons {

    /**
     * Groups the lambdas under one object; its vals are initialized when the object is first
     * accessed, not on each recomposition.
     */
    internal object ProfileTabScreenKt {
        /**
         * contentDescription reuses the notifications title string so accessibility services can
         * announce the icon, and the white tint replaces Icon's default tint taken from
         * LocalContentColor.
         */
        val notificationsIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Outlined.Notifications,
                contentDescription = stringResource(R.string.notifications_title),
                tint = Color.White,
            )
        }

        val logOutLabel: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.profile_log_out),
                color = Color.White,
            )
        }

        /**
         * The RowScope receiver means this lambda can only be invoked inside a RowScope, unlike
         * logOutLabel, which shows the same string with no receiver and white text.
         */
        val logOutButtonLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.profile_log_out),
                color = com.telnetec.android.ui.theme.TelneTecError,
            )
        }

        /**
         * This message and deleteAccountConfirmationMessage use white at 80% alpha, so they read
         * dimmer than the full-white labels.
         */
        val logOutConfirmationMessage: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.profile_log_out_confirmation),
                color = Color.White.copy(alpha = 0.8f),
            )
        }

        val cancelLogOutLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.action_cancel),
                color = Color.White,
            )
        }

        /**
         * Has the same text and color as cancelLogOutLabel, but it is a separate instance, so
         * changing one leaves the other as it is.
         */
        val cancelLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.action_cancel),
                color = Color.White,
            )
        }

        /**
         * Sets no color, so the text takes its color from the surrounding content color. It is
         * also the only lambda here that sets a typography style.
         */
        val donateLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.support_donation_button),
                style = MaterialTheme.typography.titleSmall,
            )
        }

        /**
         * The only label drawn in TelneTecPrimary.
         */
        val retryLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.action_retry),
                color = TelneTecPrimary,
            )
        }

        val deleteAccountLabel: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.account_delete),
                color = Color.White,
            )
        }

        val deleteAccountConfirmationMessage: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.account_delete_confirmation),
                color = Color.White.copy(alpha = 0.8f),
            )
        }

        /**
         * cancelDeleteAccountLabel and deletePermanentlyLabel are end-aligned, unlike the cancel texts
         * in cancelLogOutLabel and cancelLabel.
         */
        val cancelDeleteAccountLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.action_cancel),
                color = Color.White,
                textAlign = TextAlign.End,
            )
        }

        /**
         * Uses the same TelneTecError color as logOutButtonLabel. End alignment only moves the
         * text when the Text is given more width than its content needs.
         */
        val deletePermanentlyLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.account_delete_permanently),
                color = com.telnetec.android.ui.theme.TelneTecError,
                textAlign = TextAlign.End,
            )
        }
    }
}
