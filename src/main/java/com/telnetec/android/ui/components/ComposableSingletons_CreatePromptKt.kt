/*
 * Holds five composable lambdas for a dialog and a create-location action. The dialog's title,
 * message, confirm and cancel labels come from string resources, and a separate row pairs an
 * add-location icon with a bold label. Each lambda is built once on first use of the object and
 * captures nothing, so every caller shares the same instance.
 */
package com.telnetec.android.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddLocationAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecPrimary

// Shared composable lambdas, created once and reused across recompositions.
@Suppress("UNCHECKED_CAST")
public object `ComposableSingletons$CreatePromptKt` {
  /**
   * Unlike the RowScope labels below, this is a plain composable with no receiver, so it can go in
   * any content slot.
   */
  internal val `lambda$299963551`: @Composable () -> Unit = composableLambdaInstance(299963551, false, @Composable fun() {
      Text(text = stringResource(R.string.ambassador_dialog_message))
  }) as @Composable () -> Unit

  internal val `lambda$1627553831`: @Composable RowScope.() -> Unit = composableLambdaInstance(1627553831,
      false, @Composable fun RowScope.() {
      // Only the confirm label is tinted with the primary color, while the cancel label keeps the
      // surrounding content color.
      Text(text = stringResource(R.string.ambassador_dialog_confirm), color = TelneTecPrimary)
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$_665527195`: @Composable RowScope.() -> Unit = composableLambdaInstance(-665527195, false,
      @Composable fun RowScope.() {
      Text(text = stringResource(R.string.action_cancel))
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$1446504064`: @Composable () -> Unit = composableLambdaInstance(1446504064,
      false, @Composable fun() {
      Text(text = stringResource(R.string.ambassador_dialog_title))
  }) as @Composable () -> Unit

  internal val `lambda$_944061187`: @Composable RowScope.() -> Unit = composableLambdaInstance(-944061187, false, @Composable fun RowScope.() {
      // The description is null because the text that follows already names the action, and the 8
      // dp end padding spaces the icon from that text.
      Icon(
          imageVector = Icons.Default.AddLocationAlt,
          contentDescription = null,
          modifier = Modifier.padding(end = 8.dp)
      )
      Text(text = stringResource(R.string.create_location_now), fontWeight = FontWeight.Bold)
  }) as @Composable RowScope.() -> Unit
}
