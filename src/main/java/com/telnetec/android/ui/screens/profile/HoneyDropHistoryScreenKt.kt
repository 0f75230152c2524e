package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telnetec.android.R

/** [HoneyDropHistoryScreen] hoisted lambdas. */
internal object HoneyDropHistoryScreenKt {
    /** Hoisted back-arrow icon. */
    internal val honeyDropBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back), tint = Color.White) }
    /** Hoisted LazyItemScope empty state. */
    internal val honeyDropEmptyItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)); Text(stringResource(R.string.honeydrops_empty), modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodyMedium) }
}
