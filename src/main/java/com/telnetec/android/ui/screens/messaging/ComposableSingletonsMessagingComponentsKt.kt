/*
 * Provides eight fixed composables for messaging dialogs and menus: delete, report and block-user
 * labels, OK, submit-report and two cancel button labels, and an optional-details placeholder.
 * Each is stored once in a private value and handed out by an internal getter that returns that
 * instance. Strings resolve through stringResource when composed. Delete and block use
 * TelneTecError, OK and submit use TelneTecPrimary, report takes the default colour, and the
 * remaining texts are translucent white.
 */
package com.telnetec.android.ui.screens.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary

internal object `ComposableSingletons$MessagingComponentsKt` {
  private val deleteText: @Composable () -> Unit = {
    Text(stringResource(R.string.action_delete), color = TelneTecError)
  }
  private val reportText: @Composable () -> Unit = {
    Text(stringResource(R.string.action_report))
  }
  private val blockUserText: @Composable () -> Unit = {
    Text(stringResource(R.string.msg_block_user), color = TelneTecError)
  }
  /**
   * The RowScope receiver restricts this and the other button labels to row-scoped slots such as a
   * Material3 button's content.
   */
  private val okButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_ok), color = TelneTecPrimary)
  }
  private val submitReportButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.msg_submit_report), color = TelneTecPrimary)
  }
  /**
   * This matches cancelButtonText exactly, white at 0.7f alpha, but the two are separate
   * instances, so restyling one leaves the other unchanged.
   */
  private val reportCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel), color = Color.White.copy(alpha = 0.7f))
  }
  /**
   * It has no RowScope receiver, unlike the button labels, and its 0.4f alpha makes it dimmer than
   * the 0.7f cancel texts.
   */
  private val optionalDetailsText: @Composable () -> Unit = {
    Text(stringResource(R.string.msg_optional_details), color = Color.White.copy(alpha = 0.4f))
  }
  private val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel), color = Color.White.copy(alpha = 0.7f))
  }
  internal val `lambda$-334461290`: @Composable () -> Unit
    get() = deleteText

  internal val `lambda$1556834175`: @Composable () -> Unit
    get() = reportText

  internal val `lambda$1414554334`: @Composable () -> Unit
    get() = blockUserText

  internal val `lambda$-1696042152`: @Composable RowScope.() -> Unit
    get() = okButtonText

  internal val `lambda$-1327398431`: @Composable RowScope.() -> Unit
    get() = submitReportButtonText

  internal val `lambda$-1197485350`: @Composable RowScope.() -> Unit
    get() = reportCancelButtonText

  internal val `lambda$-1775661544`: @Composable () -> Unit
    get() = optionalDetailsText

  internal val `lambda$-1731802522`: @Composable RowScope.() -> Unit
    get() = cancelButtonText
}
