/*
 * Wraps posts, products, events and locations in one sealed type so a single list can mix them,
 * each subclass passing a key and a parsed creation time up to the base.
 */
package com.telnetec.android.ui.screens.discover

import com.telnetec.android.data.model.APIEvent
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.APIPost
import com.telnetec.android.data.model.APIProduct
import com.telnetec.android.data.model.DateUtils
import java.time.Instant

/**
 * A kind prefix keeps keys distinct when ids repeat across kinds, e.g. "post-7" versus "event-7";
 * createdAt is whatever DateUtils.parseIso returns.
 */
sealed class FeedItem(val key: String, val createdAt: Instant?) {
    class Post(val post: APIPost) :
        FeedItem("post-${post.id}", DateUtils.parseIso(post.createdAt))

    class Product(val product: APIProduct) :
        FeedItem("product-${product.id}", DateUtils.parseIso(product.createdAt))

    class Event(val event: APIEvent) :
        FeedItem("event-${event.id}", DateUtils.parseIso(event.createdAt))

    class Location(val location: APILocation) :
        FeedItem("location-${location.id}", DateUtils.parseIso(location.createdAt))
}
