package com.telnetec.android.ui.screens.forms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecError

// Delete post confirm button label
internal val postFormsDeleteButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_delete), color = TelneTecError)
}

// Delete post cancel button label
internal val postFormsCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}

// Delete post title
internal val postFormsDeletePostText: @Composable () -> Unit = {
    Text(stringResource(R.string.form_delete_post))
}
