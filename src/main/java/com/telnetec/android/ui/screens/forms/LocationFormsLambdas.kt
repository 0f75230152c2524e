package com.telnetec.android.ui.screens.forms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary

// Address search placeholder text
internal val locationFormsSearchAddressText: @Composable () -> Unit = {
    Text(stringResource(R.string.form_search_address), color = Color.White.copy(alpha = 0.5f), style = MaterialTheme.typography.bodySmall)
}

// Address search icon
internal val locationFormsSearchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null, tint = TelneTecPrimary)
}

// My-location icon
internal val locationFormsMyLocationIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MyLocation, contentDescription = stringResource(R.string.map_my_location))
}

// OSM search placeholder text
internal val locationFormsOsmPlaceholderText: @Composable () -> Unit = {
    Text(stringResource(R.string.form_osm_search_placeholder), color = Color.White.copy(alpha = 0.5f), style = MaterialTheme.typography.bodyMedium)
}

// OSM search icon
internal val locationFormsSearchIconAlt: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null, tint = TelneTecPrimary)
}

// OSM search loading indicator
internal val locationFormsProgressIndicator: @Composable () -> Unit = {
    CircularProgressIndicator(
        modifier = Modifier.size(18.dp),
        color = TelneTecPrimary,
        strokeWidth = 2.dp,
    )
}

// Delete place title
internal val locationFormsDeletePlaceText: @Composable () -> Unit = {
    Text(stringResource(R.string.form_delete_place))
}

// Delete place confirm button label
internal val locationFormsDeleteButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_delete), color = TelneTecError)
}

// Delete place cancel button label
internal val locationFormsCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}
