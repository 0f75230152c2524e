package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecPrimary

/** [EditProfileScreen] hoisted lambdas. */
internal object EditProfileScreenKt {
    /**
     * Auto-mirrored so the arrow flips in right-to-left layouts.
     */
    internal val editProfileBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back), tint = Color.White) }
    /**
     * The icon's contentDescription is null because the following Text already names the action,
     * so screen readers skip the icon instead of repeating it. The 8 dp spacer separates the 18 dp
     * icon from the label.
     */
    internal val editProfileChangePhoto: @Composable RowScope.() -> Unit = { Icon(Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp), tint = TelneTecPrimary); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.profile_change_photo), color = TelneTecPrimary) }
}
