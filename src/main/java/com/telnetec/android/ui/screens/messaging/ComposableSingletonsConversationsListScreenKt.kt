/*
 * Supplies the content of a new-message button as a single composable: an 18 dp icon, an 8 dp
 * spacer and a bold label from R.string.msg_new_message, laid out in a row scope. It is built once
 * in a private value, and the internal getter returns that same instance on every read.
 */
package com.telnetec.android.ui.screens.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddComment
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telnetec.android.R

internal object `ComposableSingletons$ConversationsListScreenKt` {
  /**
   * The icon's contentDescription is null, so accessibility services treat it as decorative and
   * the bold text is the only label announced.
   */
  private val newMessageButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      Icons.Default.AddComment,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.size(8.dp))
    Text(stringResource(R.string.msg_new_message), fontWeight = FontWeight.Bold)
  }
  internal val `lambda$1746044196`: @Composable RowScope.() -> Unit
    get() = newMessageButtonContent
}
