/*
 * Each subclass keeps its wrapped API model and hands the base class a fixed string resource plus
 * a name read from that model, so callers can show titleRes and itemName for any kind without
 * checking its type.
 */
package com.telnetec.android.ui.screens.create

import com.telnetec.android.R
import com.telnetec.android.data.model.APIEvent
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.APIPost
import com.telnetec.android.data.model.APIProduct

/// An item awaiting deletion, with its title resource and the name to show

internal sealed class PendingDelete(
    val titleRes: Int,
    val itemName: String,
) {
    class Event(val event: APIEvent) : PendingDelete(R.string.create_delete_event, event.title)
    class Post(val post: APIPost) : PendingDelete(R.string.create_delete_post, post.title)
    /**
     * Places pass their name field, while the other three kinds pass their title.
     */
    class Location(val location: APILocation) : PendingDelete(R.string.create_delete_place, location.name)
    class Product(val product: APIProduct) : PendingDelete(R.string.create_delete_product, product.title)
}
