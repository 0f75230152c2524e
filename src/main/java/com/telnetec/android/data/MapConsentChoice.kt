/*
 * Lists the three map consent states that MapConsent tracks.
 */
package com.telnetec.android.data

/**
 * UNKNOWN stands for no stored value or an unrecognized one.
 */
enum class MapConsentChoice { UNKNOWN, GRANTED, REFUSED }
