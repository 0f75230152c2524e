/*
 * Holds one composable back-arrow icon lambda with a localized description and white tint; as a
 * value in an object it is created once, so callers can pass the same instance on every
 * recomposition.
 */
package com.telnetec.android.ui.screens.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.telnetec.android.R

/** [ChangePasswordScreen] hoisted lambdas. */
internal object ChangePasswordScreenKt {
    internal val changePasswordBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back), tint = Color.White) }
}
