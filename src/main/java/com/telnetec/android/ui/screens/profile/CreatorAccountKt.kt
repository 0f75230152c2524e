/*
 * Keeps the creator account screens' text slots as values in an object, so each lambda is created
 * once and reused. Three take a RowScope receiver for row-based slots such as button content, and
 * one takes none.
 */
package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecPrimary

/** Hoisted lambdas for the creator account screens. */
internal object CreatorAccountKt {
    /**
     * Shares its string with creatorAccountSecureActionWhite; only the color and the RowScope
     * receiver differ.
     */
    internal val creatorAccountSecureActionPrimary: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.secure_account_action), color = TelneTecPrimary) }
    internal val creatorAccountSecureLater: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.secure_account_later), color = Color.White) }
    /**
     * Has no RowScope receiver, so it fits slots typed as plain composable lambdas rather than row
     * content.
     */
    internal val creatorAccountSecureActionWhite: @Composable () -> Unit = { Text(stringResource(R.string.secure_account_action), color = Color.White) }
    internal val creatorAccountCancel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel), color = Color.White) }
}
