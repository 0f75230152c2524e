package com.telnetec.android.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecPrimary

// Shared composable lambdas, created once and reused across recompositions.
@Suppress("UNCHECKED_CAST")
public object `ComposableSingletons$CategoryTreeKt` {
  /**
   * Untracked because the block reads only resources and constants, which do not change between
   * compositions.
   */
  internal val `lambda$_327370449`: @Composable () -> Unit = composableLambdaInstance(-327370449,
      false, @Composable fun() {
      // The icon is announced to screen readers as the knowledge title. Its 22.dp size and primary
      // tint are fixed here, not set by the caller.
      Icon(
          imageVector = Icons.AutoMirrored.Outlined.MenuBook,
          contentDescription = stringResource(R.string.category_knowledge_title),
          modifier = Modifier.size(22.dp),
          tint = TelneTecPrimary
      )
  }) as @Composable () -> Unit
}
