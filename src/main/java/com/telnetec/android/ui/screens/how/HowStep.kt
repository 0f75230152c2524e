/*
 * Holds the string and drawable resource IDs for one guide step.
 */
package com.telnetec.android.ui.screens.how

data class HowStep(
    val title: Int,
    val text: Int,
    val note: Int? = null,
    val picture: Int,
    val pictureDescription: Int,
)
