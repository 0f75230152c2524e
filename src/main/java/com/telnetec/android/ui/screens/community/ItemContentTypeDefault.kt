/*
 * Content-type function that returns null for any item.
 */
package com.telnetec.android.ui.screens.community

val ItemContentTypeDefault: (Any?) -> Any? = { null }
