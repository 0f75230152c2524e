/*
 * Result of planCreateButtonLabel: the chosen font size in sp and line limit.
 */
package com.telnetec.android.ui.screens.create

internal data class CreateButtonLabelPlan(val fontSizeSp: Float, val maxLines: Int)
