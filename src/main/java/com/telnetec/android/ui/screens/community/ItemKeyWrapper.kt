/*
 * Maps a list index to key(items[index]); the index must lie within items.
 */
package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.model.APIGroup

class ItemKeyWrapper(
    private val key: (APIGroup) -> Any,
    private val items: List<APIGroup>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
