/*
 * Holds ready-made composable lambdas for the notifications screen: a white back-arrow icon and a
 * mark-all-read label in the primary theme color. Because each lambda is a property of an object,
 * it is built once and the same instance is passed wherever it is used.
 */
package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecPrimary

internal object ComposableSingletonsNotificationsScreen {
  internal val backIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource(R.string.back),
      tint = Color.White,
    )
  }

  /**
   * The RowScope receiver means this label can only be invoked as content inside a RowScope.
   */
  internal val markAllReadLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = stringResource(R.string.notifications_mark_all_read),
      color = TelneTecPrimary,
      style = MaterialTheme.typography.labelMedium,
    )
  }
}
