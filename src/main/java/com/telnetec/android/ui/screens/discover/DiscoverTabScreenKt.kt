package com.telnetec.android.ui.screens.discover

import androidx.compose.runtime.saveable.Saver

// Text fields of a feed item that a search query is matched against.
private fun FeedItem.searchFields(): List<String?> = when (this) {
    is FeedItem.Post     -> listOf(post.title, post.description, post.tags, post.locationName)
    is FeedItem.Event    -> listOf(event.title, event.description, event.tags, event.locationName)
    is FeedItem.Location -> listOf(location.name, location.description, location.tags, location.address)
    is FeedItem.Product  -> listOf(product.title, product.description, product.tags)
}

// Stores a nullable position pair as a two-element array.
private val positionSaver = Saver<Pair<Double, Double>?, DoubleArray>(
    save = { p -> p?.let { doubleArrayOf(it.first, it.second) } },
    restore = { a -> a[0] to a[1] },
)
