package com.telnetec.android.ui.screens.forms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecError

// Price placeholder text
internal val productFormsPricePlaceholderText: @Composable () -> Unit = {
    Text(stringResource(R.string.form_price_placeholder), color = Color.White.copy(alpha = 0.4f))
}

// Delete product title
internal val productFormsDeleteProductText: @Composable () -> Unit = {
    Text(stringResource(R.string.form_delete_product))
}

// Delete product confirm button label
internal val productFormsDeleteButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_delete), color = TelneTecError)
}

// Delete product cancel button label
internal val productFormsCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}
