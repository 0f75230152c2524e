/*
 * Holds two composable icon lambdas for a search bar: a filter icon in solid white and a smaller
 * close icon in white at 60 percent alpha. Each is built once on first use of the object and
 * shared by every caller.
 */
package com.telnetec.android.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telnetec.android.R

// Shared composable lambdas, created once and reused across recompositions.
@Suppress("UNCHECKED_CAST")
public object `ComposableSingletons$TelneTecSearchBarKt` {
  internal val `lambda$387953907`: @Composable () -> Unit = composableLambdaInstance(387953907, false, @Composable fun() {
      // The description is read from resources at composition time, so screen readers announce it
      // in the current locale.
      Icon(imageVector = Icons.Default.Tune, contentDescription =
          stringResource(R.string.filter), tint = Color.White)
  }) as @Composable () -> Unit

  internal val `lambda$428648849`: @Composable () -> Unit = composableLambdaInstance(428648849, false, @Composable fun() {
      // The 16 dp size and 0.6 alpha keep this icon smaller and dimmer than the default-sized,
      // fully white filter icon.
      Icon(
          imageVector = Icons.Default.Close,
          contentDescription = stringResource(R.string.action_clear),
          modifier = Modifier.size(16.dp),
          tint = Color.White.copy(alpha = 0.6f)
      )
  }) as @Composable () -> Unit
}
