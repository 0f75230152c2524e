/*
 * Two small pill-shaped text labels that share padding and 8dp rounded corners: a category label
 * that can be tapped, and a status label whose colors switch on an active flag.
 */
package com.telnetec.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telnetec.android.ui.theme.TelneTecPrimary
import com.telnetec.android.ui.theme.TelneTecPrimarySoft

@Composable
fun CategoryBadge(title: String, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    Text(
        text = title,
        color = Color.White,
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.labelSmall,
        modifier = modifier
            .background(TelneTecPrimarySoft, RoundedCornerShape(8.dp))
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(horizontal = 8.dp, vertical = 4.dp)
    )
}

@Composable
fun StatusBadge(text: String, isActive: Boolean, modifier: Modifier = Modifier) {
    Text(
        text = text,
        color = if (isActive) Color.Black else Color.White,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall,
        modifier = modifier
            .background(
                if (isActive) TelneTecPrimary else Color.White.copy(alpha = 0.15f),
                RoundedCornerShape(8.dp)
            )
            .padding(horizontal = 8.dp, vertical = 4.dp)
    )
}
