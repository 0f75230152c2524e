/*
 * Pairs a nullable group id with a title string.
 */
package com.telnetec.android.ui.screens.community

data class GroupChoice(val id: String?, val title: String)
