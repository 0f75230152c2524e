/*
 * Holds one composable lambda, built once on first use of the object, that shows the localized
 * retry label with default text styling.
 */
package com.telnetec.android.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.telnetec.android.R

// Shared composable lambdas, created once and reused across recompositions.
@Suppress("UNCHECKED_CAST")
public object `ComposableSingletons$CommonViewsKt` {
  /**
   * The RowScope receiver means callers must invoke it from a Row-scoped slot, and the cast
   * matches the declared function type.
   */
  internal val `lambda$_764168090`: @Composable RowScope.() -> Unit = composableLambdaInstance(-764168090, false, @Composable fun RowScope.() {
      Text(text = stringResource(R.string.action_retry))
  }) as @Composable RowScope.() -> Unit
}
