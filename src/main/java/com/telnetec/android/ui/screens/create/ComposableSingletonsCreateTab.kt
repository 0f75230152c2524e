package com.telnetec.android.ui.screens.create

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecError

/**
 * Each lambda is created once, when the object is initialized, and the same instance is reused by
 * every caller.
 */
object `ComposableSingletons$CreateTabKt` {

    // 删除按钮文案，使用错误色。
    internal val `lambda$_1019467931`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_delete),
            color = TelneTecError
        )
    }

    // 取消按钮文案。
    internal val `lambda$1309512611`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }
}
