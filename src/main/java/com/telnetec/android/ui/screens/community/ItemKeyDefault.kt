/*
 * Key function that returns null for any item.
 */
package com.telnetec.android.ui.screens.community

val ItemKeyDefault: (Any?) -> Any? = { null }
