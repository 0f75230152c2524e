/*
 * Gives the account and profile forms one styled OutlinedTextField. Callers pass the value, change
 * callback and label, and optionally a keyboard type, masking and a trailing icon. They get white
 * text on the dark background, with the primary colour marking focus.
 */
package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import com.telnetec.android.ui.theme.TelneTecPrimary

/** The outlined text field of the account and profile forms, labelled with [label]. */
@Composable
fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = true,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    // fillMaxWidth is chained after the caller's modifier, so every field spans the full width
    // whatever the caller passes. keyboardType only picks the soft keyboard; hiding characters is
    // left to visualTransformation.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = visualTransformation,
        singleLine = singleLine,
        trailingIcon = trailingIcon,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedBorderColor = TelneTecPrimary,
            unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
            focusedLabelColor = TelneTecPrimary,
            unfocusedLabelColor = Color.White.copy(alpha = 0.6f),
            cursorColor = TelneTecPrimary,
        ),
    )
}
