/*
 * Draws a tappable header row (icon, title with optional count, arrow) above content that animates
 * in and out. The open flag lives in saveable state keyed by the title, so it survives
 * recomposition and configuration changes but is reset when the title changes.
 */
package com.telnetec.android.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnetec.android.ui.theme.TelneTecPrimary

/**
 * A titled section whose [content] opens and closes with a tap on the header. [count], when
 * given, follows the title in brackets; the section starts open when [defaultExpanded].
 */
@Composable
fun CollapsibleSection(
    title: String,
    count: Int? = null,
    icon: ImageVector,
    defaultExpanded: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Because the state is keyed by title, a section given a different title starts again from
    // defaultExpanded instead of keeping the old open state.
    var expanded by rememberSaveable(title) { mutableStateOf(defaultExpanded) }
    Column(Modifier.fillMaxWidth()) {
        // Clip comes before background and clickable, so the tint and the touch ripple both follow
        // the rounded corners. Clickable comes before padding, so the whole padded row reacts to a
        // tap.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.05f))
                .clickable { expanded = !expanded }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, null, Modifier.size(20.dp), tint = TelneTecPrimary)
            // A count of 0 still shows, as "Events (0)"; only null drops the brackets. The weight
            // pushes the arrow to the far end of the row.
            Text(
                if (count != null) "$title ($count)" else title,
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = Color.White,
            )
            Icon(
                if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                null,
                tint = Color.White.copy(alpha = 0.6f),
            )
        }
        // When the section collapses, the content is removed after the exit animation rather than
        // only hidden.
        AnimatedVisibility(visible = expanded) {
            Column(Modifier.fillMaxWidth().padding(top = 12.dp)) { content() }
        }
    }
}
