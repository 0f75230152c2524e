/*
 * Supplies shared composable label lambdas for create-tab buttons, each rendering one string
 * resource as text.
 */
package com.telnetec.android.ui.screens.create

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecError

/**
 * Both lambdas take a RowScope receiver, so they can only be invoked inside a Row-style content
 * scope.
 */
object ComposableSingletonsCreateTab {

    // 删除按钮文案，使用错误色。
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_delete),
            color = TelneTecError
        )
    }

    // 取消按钮文案。
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }
}
