@file:JvmName("APIMediaKt")

package com.telnetec.android.data.model

/**
 * Null only for an empty list; if several items are flagged primary, list order decides, not
 * position.
 */
val List<EntityMedia>.primary: EntityMedia?
    get() {
        // Try primary first, then the first item
        return firstOrNull { it.isPrimary } ?: firstOrNull()
    }

/**
 * The fallback takes the lowest-position image; sortedBy is stable, so equal positions keep list
 * order.
 */
val List<EntityMedia>.primaryImage: EntityMedia?
    get() {
        // Try primary+image first, then any image
        return firstOrNull { it.isPrimary && it.isImage } ?: images.firstOrNull()
    }

val List<EntityMedia>.primaryVideo: EntityMedia?
    get() {
        // Try primary+video first, then any video
        return firstOrNull { it.isPrimary && it.isVideo } ?: videos.firstOrNull()
    }

val List<EntityMedia>.images: List<EntityMedia>
    get() {
        return filter { it.isImage }.sortedBy { it.position }
    }

val List<EntityMedia>.videos: List<EntityMedia>
    get() {
        return filter { it.isVideo }.sortedBy { it.position }
    }

val List<EntityMedia>.sortedByPosition: List<EntityMedia>
    get() {
        return sortedBy { it.position }
    }
