package com.telnetec.android.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecPrimary

/**
 * The knowledge info icon shown with the category tree. It reads only resources and constants, so
 * it looks the same wherever it is placed.
 */
@Composable
fun CategoryKnowledgeIcon() {
    // The icon is announced to screen readers as the knowledge title. Its 22.dp size and primary
    // tint are fixed here, not set by the caller.
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.MenuBook,
        contentDescription = stringResource(R.string.category_knowledge_title),
        modifier = Modifier.size(22.dp),
        tint = TelneTecPrimary
    )
}
