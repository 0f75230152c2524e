package com.telnetec.android.ui.screens.forms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary

// Back icon
internal val formCommonBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
        tint = Color.White,
    )
}

// Reset form icon
internal val formCommonResetIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = stringResource(R.string.form_reset_form),
        tint = Color.White.copy(alpha = 0.8f),
    )
}

// "Reset all fields" button label
internal val formCommonResetAllFieldsButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.form_reset_all_fields), color = TelneTecError)
}

// "Cancel" button label
internal val formCommonCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}

// "Reset form" dialog title
internal val formCommonResetFormText: @Composable () -> Unit = {
    Text(stringResource(R.string.form_reset_form))
}

// "Reset form" dialog body text
internal val formCommonResetConfirmationText: @Composable () -> Unit = {
    Text(stringResource(R.string.form_reset_confirmation_message))
}

// Image editor icon
internal val formCommonImageEditorIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Crop,
        contentDescription = stringResource(R.string.image_editor_title),
        modifier = Modifier.size(18.dp),
        tint = Color.White.copy(alpha = 0.8f),
    )
}

// Remove image icon
internal val formCommonRemoveIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = stringResource(R.string.action_remove),
        modifier = Modifier.size(18.dp),
        tint = Color.White.copy(alpha = 0.7f),
    )
}

// Remove group icon
internal val formCommonRemoveGroupIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = stringResource(R.string.form_remove_group),
        modifier = Modifier.size(18.dp),
        tint = Color.White.copy(alpha = 0.4f),
    )
}

// Done button label
internal val formCommonDoneButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_done), color = TelneTecPrimary, fontWeight = FontWeight.SemiBold)
}
