package com.telnetec.android.ui.screens.forms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary

// OK button label
internal val eventFormsOkButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_ok), color = TelneTecPrimary)
}

// Cancel button label
internal val eventFormsCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}

// Time picker title
internal val eventFormsSelectTimeContent: @Composable () -> Unit = {
    Text(stringResource(R.string.form_select_time))
}

// Time picker OK button label
internal val eventFormsOkButtonContentAlt: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_ok), color = TelneTecPrimary)
}

// Time picker cancel button label
internal val eventFormsCancelButtonContentAlt: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}

// Delete event confirm button label
internal val eventFormsDeleteButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_delete), color = TelneTecError)
}

// Delete event cancel button label
internal val eventFormsDeleteCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}

// Delete event title
internal val eventFormsDeleteEventContent: @Composable () -> Unit = {
    Text(stringResource(R.string.form_delete_event))
}
