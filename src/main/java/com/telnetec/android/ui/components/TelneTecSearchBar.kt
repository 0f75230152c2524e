/*
 * Draws a rounded single-line search field that holds no state of its own. It shows whatever query
 * it is given and reports each edit, including clearing, through onQueryChange, so the caller must
 * feed the new text back in for the field to change.
 */
package com.telnetec.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecInputBackground
import com.telnetec.android.ui.theme.TelneTecPrimary

/**
 * One-line search field: a search icon, the text, a clear button while [query] is not empty and,
 * when [onFilterClick] is given, a filter button.
 */
@Composable
fun TelneTecSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    onFilterClick: (() -> Unit)? = null,
) {
    // The caller's modifier is applied first, then width, clip, background and padding, so the
    // fill and the rounded corners wrap the inner padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(TelneTecInputBackground)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Search, contentDescription = null, tint = Color.White.copy(alpha = 0.6f), modifier = Modifier.size(20.dp))
        // Weight 1 gives the text all the width the icons leave, keeping the clear and filter
        // buttons at the end. The placeholder is drawn only while query is empty and sits under
        // inner(), which is always called so the text and cursor appear.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
            cursorBrush = SolidColor(TelneTecPrimary),
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 10.dp),
            decorationBox = { inner ->
                if (query.isEmpty()) Text(placeholder, color = Color.White.copy(alpha = 0.5f), fontSize = 16.sp)
                inner()
            },
        )
        // The clear button shows only while there is text and sends an empty string; it appears
        // and disappears as the caller updates query.
        if (query.isNotEmpty()) {
            IconButton(onClick = { onQueryChange("") }, modifier = Modifier.size(32.dp)) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = stringResource(R.string.action_clear),
                    modifier = Modifier.size(16.dp),
                    tint = Color.White.copy(alpha = 0.6f)
                )
            }
        }
        // With no filter callback there is no filter button, so screens without filters get a
        // plain search field.
        if (onFilterClick != null) {
            IconButton(onClick = onFilterClick, modifier = Modifier.size(32.dp)) {
                Icon(imageVector = Icons.Default.Tune, contentDescription = stringResource(R.string.filter), tint = Color.White)
            }
        }
    }
}
