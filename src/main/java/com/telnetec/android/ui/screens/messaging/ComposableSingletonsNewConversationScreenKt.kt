/*
 * Holds two large placeholder icons, person search and person off, both 56 dp and tinted white at
 * 0.4f alpha. Each has a null content description, so accessibility services treat it as
 * decorative. Both are built once and served by internal getters that return the stored instances.
 */
package com.telnetec.android.ui.screens.messaging

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$NewConversationScreenKt` {
  private val personSearchIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.PersonSearch,
      contentDescription = null,
      modifier = Modifier.size(56.dp),
      tint = Color.White.copy(alpha = 0.4f)
    )
  }
  /**
   * This differs from personSearchIcon only in the vector it draws; its size and tint are the
   * same.
   */
  private val personOffIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.PersonOff,
      contentDescription = null,
      modifier = Modifier.size(56.dp),
      tint = Color.White.copy(alpha = 0.4f)
    )
  }
  internal val `lambda$-1717552669`: @Composable () -> Unit
    get() = personSearchIcon

  internal val `lambda$-2125576284`: @Composable () -> Unit
    get() = personOffIcon
}
