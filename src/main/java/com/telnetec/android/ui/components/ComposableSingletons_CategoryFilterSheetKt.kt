/*
 * Holds one composable lambda, built once on first use of the object, that shows the localized
 * reset label in the primary theme color.
 */
package com.telnetec.android.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecPrimary

// Shared composable lambdas, created once and reused across recompositions.
@Suppress("UNCHECKED_CAST")
public object `ComposableSingletons$CategoryFilterSheetKt` {
  /**
   * The integer is the lambda's group key, and false leaves it untracked because the body captures
   * no values.
   */
  internal val `lambda$_1155580197`: @Composable RowScope.() -> Unit = composableLambdaInstance(-1155580197,
      false, @Composable fun RowScope.() {
      Text(text = stringResource(R.string.action_reset), color = TelneTecPrimary)
  }) as @Composable RowScope.() -> Unit
}
