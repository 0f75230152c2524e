package com.telnetec.android.ui.screens.forms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecPrimary

// "Use my position" button label
internal val useMyPositionButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.MyLocation,
        contentDescription = null,
        tint = TelneTecPrimary,
    )
    Text(
        stringResource(R.string.area_use_my_position),
        modifier = Modifier.padding(start = 6.dp),
        color = TelneTecPrimary,
    )
}

// "Use linked place" button label
internal val useLinkedPlaceButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Place,
        contentDescription = null,
        tint = TelneTecPrimary,
    )
    Text(
        stringResource(R.string.area_use_linked_place),
        modifier = Modifier.padding(start = 6.dp),
        color = TelneTecPrimary,
    )
}
