/*
 * Composes the how-to guide's heading block as a lazy list item. It stacks a bold white title over
 * a lead paragraph in the secondary text colour, left-aligned with 4 dp between them.
 */
package com.telnetec.android.ui.screens.how

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecTextSecondary

@Composable
fun LazyItemScope.HowGuideHeader() {
    // The LazyItemScope receiver means this can only be called from inside a lazy list item's
    // content.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Text(stringResource(R.string.how_title), style = MaterialTheme.typography.headlineMedium, color = Color.White, fontWeight = FontWeight.Bold)
        Text(
            stringResource(R.string.how_lead),
            style = MaterialTheme.typography.bodyLarge,
            color = TelneTecTextSecondary
        )
    }
}
