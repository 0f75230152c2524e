/*
 * Renders a fixed-height banner from a list of media: a horizontal pager of the image items in
 * position order, or a dark gradient with a place icon when there are no images. On top of either
 * background it draws a dark gradient over the lower half, then a bottom-aligned column holding
 * the credit line and the caller's overlay content. A single pager state drives the page dots and
 * picks which media item is passed to MediaCreditLine, so both follow the page being shown.
 */
package com.telnetec.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telnetec.android.data.model.EntityMedia
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.telnetec.android.ui.theme.TelneTecPrimaryDark

@Composable
fun HeroHeader(
    media: List<EntityMedia>,
    modifier: Modifier = Modifier,
    height: Dp = 280.dp,
    overlay: @Composable () -> Unit,
) {
    // Non-image items are removed before sorting, so page indices count images only; for example,
    // a video at position 2 and images at positions 1 and 0 give two pages, position 0 first.
    // Items with the same position keep their list order because the sort is stable.
    val images = media.filter { it.isImage }.sortedBy { it.position }
    // The page count is given as a lambda, so the pager reads the current size of images rather
    // than a fixed number.
    val pagerState = rememberPagerState(pageCount = { images.size })
    // With no images, getOrNull returns null for page 0, so MediaCreditLine receives null in the
    // placeholder case.
    val currentMedia = images.getOrNull(pagerState.currentPage)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder fills the same box as the pager, so the gradient and overlay below lay
        // out the same way with or without images.
        if (images.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(listOf(TelneTecPrimaryDark, Color(0xFF003300))),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(96.dp)
                        .border(2.dp, Color.White.copy(alpha = 0.35f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.Place,
                        contentDescription = null,
                        modifier = Modifier.size(44.dp),
                        tint = Color.White.copy(alpha = 0.45f),
                    )
                }
            }
        } else {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
            ) { page ->
                RemoteImage(
                    url = images[page].id,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The dots appear only when there are two or more images, since a single page has
            // nothing to switch between.
            if (images.size > 1) {
                Row(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // There is one dot per image, in page order, which keeps each index in step
                    // with the pager's pages.
                    repeat(images.size) { index ->
                        Box(
                            modifier = Modifier
                                .padding(2.dp)
                                .size(6.dp)
                                .background(
                                    if (index == pagerState.currentPage) {
                                        TelneTecPrimary
                                    } else {
                                        Color.White.copy(alpha = 0.4f)
                                    },
                                    CircleShape,
                                ),
                        )
                    }
                }
            }
        }

        // This is declared after the images, so it draws above them. It covers the lower half
        // (140dp at the default 280dp height) and fades from transparent to 85% black behind the
        // credit and overlay.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height / 2)
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f)),
                    ),
                ),
        )

        // This is declared last, so the credit and overlay draw above both the images and the
        // gradient.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Aligning to End puts the credit at the right edge, 8dp above whatever the
                // overlay draws.
                MediaCreditLine(
                    currentMedia,
                    Modifier
                        .align(Alignment.End)
                        .padding(bottom = 8.dp),
                )
                overlay()
            }
        }
    }
}
