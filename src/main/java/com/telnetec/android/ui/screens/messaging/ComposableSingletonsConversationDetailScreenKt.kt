/*
 * Supplies the fixed composable pieces of the conversation detail screen: a "more" overflow icon,
 * labels for unblock, block and delete conversation, a "load earlier messages" label and a bold
 * unblock button label. Each one is built once in a private value and handed out by an internal
 * getter. Strings resolve through stringResource when composed, so they follow the current
 * configuration. The block and delete labels are tinted TelneTecError, while the icon and the two
 * row-scoped labels use TelneTecPrimary.
 */
package com.telnetec.android.ui.screens.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary

internal object `ComposableSingletons$ConversationDetailScreenKt` {
  /**
   * The content description comes from R.string.more, so screen readers can announce the icon even
   * though it shows no visible text.
   */
  private val moreIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.MoreVert,
      contentDescription = stringResource(R.string.more),
      tint = TelneTecPrimary
    )
  }
  private val unblockUserText: @Composable () -> Unit = {
    Text(stringResource(R.string.msg_unblock_user))
  }
  private val blockUserText: @Composable () -> Unit = {
    Text(stringResource(R.string.msg_block_user), color = TelneTecError)
  }
  private val deleteConversationText: @Composable () -> Unit = {
    Text(stringResource(R.string.msg_delete_conversation), color = TelneTecError)
  }
  /**
   * Because of the RowScope receiver, this can only run inside a row-scoped slot such as a
   * Material3 button's content, and the labelMedium style is read from MaterialTheme at
   * composition time.
   */
  private val loadEarlierMessagesText: @Composable RowScope.() -> Unit = {
    Text(
      stringResource(R.string.msg_load_earlier_messages),
      color = TelneTecPrimary,
      style = MaterialTheme.typography.labelMedium
    )
  }
  private val unblockButtonText: @Composable RowScope.() -> Unit = {
    Text(
      stringResource(R.string.action_unblock),
      color = TelneTecPrimary,
      fontWeight = FontWeight.Bold
    )
  }
  /**
   * Each getter returns its stored private lambda, so every read yields that same instance rather
   * than building a new one.
   */
  internal val `lambda$-1487199287`: @Composable () -> Unit
    get() = moreIcon

  internal val `lambda$2011447238`: @Composable () -> Unit
    get() = unblockUserText

  internal val `lambda$-164317795`: @Composable () -> Unit
    get() = blockUserText

  internal val `lambda$-640945727`: @Composable () -> Unit
    get() = deleteConversationText

  internal val `lambda$906094560`: @Composable RowScope.() -> Unit
    get() = loadEarlierMessagesText

  internal val `lambda$-1239540601`: @Composable RowScope.() -> Unit
    get() = unblockButtonText
}
