/*
 * Lists the four guide steps in display order. Each step points at its title, body, picture and
 * picture-description resources. Only the third step sets a note, its sign-in message; the others
 * leave it null.
 */
package com.telnetec.android.ui.screens.how

import com.telnetec.android.R

val HOW_STEPS = listOf(
    HowStep(R.string.how_step1_title, R.string.how_step1_text, picture = R.drawable.how_step1_map, pictureDescription = R.string.how_step1_alt),
    HowStep(R.string.how_step2_title, R.string.how_step2_text, picture = R.drawable.how_step2_discover, pictureDescription = R.string.how_step2_alt),
    HowStep(R.string.how_step3_title, R.string.how_step3_text, note = R.string.how_step3_sign_in, picture = R.drawable.how_step3_community, pictureDescription = R.string.how_step3_alt),
    HowStep(R.string.how_step4_title, R.string.how_step4_text, picture = R.drawable.how_step4_create, pictureDescription = R.string.how_step4_alt),
)
