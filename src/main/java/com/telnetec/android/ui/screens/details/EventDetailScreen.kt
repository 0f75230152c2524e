/*
 * Loads one event by id and shows it as a scrolling detail page, or a loading or error view while
 * no event is available. A LaunchedEffect keyed on eventId and retryCount fetches through
 * ServiceLocator.eventService and writes the event, isLoading and error states. The when block
 * reads those states to pick a view, and the error view's retry bumps retryCount to run the effect
 * again. eventTiming classifies the event for EventTimingBadge in the hero title, and InfoTitle
 * heads each info card. Deleting takes two steps: a manage button only raises showDeleteDialog,
 * and the dialog's confirm launches deleteEventAndGoBack in the screen's coroutine scope.
 */
package com.telnetec.android.ui.screens.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIEvent
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.ui.components.DetailActionBar
import com.telnetec.android.ui.components.DetailActions
import com.telnetec.android.ui.components.ErrorView
import com.telnetec.android.ui.components.FavoriteButton
import com.telnetec.android.ui.components.HeroHeader
import com.telnetec.android.ui.components.LoadingView
import com.telnetec.android.ui.components.WebShareLink
import com.telnetec.android.ui.navigation.openCategory
import com.telnetec.android.ui.navigation.openLocation
import com.telnetec.android.ui.screens.messaging.ConfirmDialog
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.launch

// Event detail: hero, time with its running state, place, capacity, description, actions
// (calendar, tickets, directions, website, share), categories and tags.

/** Where an event stands in time, for its badge. */
enum class EventTiming { HAPPENING_NOW, UPCOMING, PAST }

/** The event's timing; null when its times don't parse. */
fun eventTiming(event: APIEvent): EventTiming? = when {
    // The branches are tried top to bottom, so if several flags are true the first one wins:
    // HAPPENING_NOW beats UPCOMING, which beats PAST.
    event.isHappeningNow -> EventTiming.HAPPENING_NOW
    event.isUpcoming -> EventTiming.UPCOMING
    event.isPast -> EventTiming.PAST
    else -> null
}

@Composable
fun EventDetailScreen(navController: NavController, eventId: String) {
    val context = LocalContext.current
    // This scope belongs to the composable, so a delete launched from the dialog is cancelled if
    // the screen leaves composition before the delete finishes.
    val scope = rememberCoroutineScope()
    var event by remember { mutableStateOf<APIEvent?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // retryCount is only a trigger and is never displayed; incrementing it changes the effect's
    // key, which restarts the fetch.
    var retryCount by remember { mutableIntStateOf(0) }
    var showDeleteDialog by remember { mutableStateOf(false) }

    // Keyed on eventId and retryCount, so the error view's retry reruns the fetch.
    LaunchedEffect(eventId, retryCount) {
        // Both states are reset before every fetch, retries included, so the when block shows
        // LoadingView for the whole request and drops the old error.
        isLoading = true
        error = null
        try {
            // fetchEvent suspends; if it throws, event keeps whatever value it had before and only
            // error changes.
            event = ServiceLocator.eventService.fetchEvent(eventId)
        } catch (e: Exception) {
            // The localized "could not load" text is passed to userFacingMessage as its fallback.
            error = e.userFacingMessage(context.getString(R.string.detail_could_not_load_event))
        }
        // This line runs after a success and after a caught failure, so a finished request always
        // takes down the loading view.
        isLoading = false
    }

    // Copied into a local val so the branches below see one non-null event.
    val e = event
    // isLoading is checked first, so the loading view covers any earlier event during a refetch;
    // after loading, a null event means the fetch produced nothing to show.
    when {
        isLoading -> LoadingView(Modifier.fillMaxSize().background(TelneTecBackground))
        e == null -> Box(Modifier.fillMaxSize().background(TelneTecBackground)) {
            // With no stored message, the generic localized text is shown; the retry callback only
            // increments retryCount.
            ErrorView(error ?: stringResource(R.string.detail_could_not_load_event), { retryCount++ })
        }

        else -> {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(TelneTecBackground)
                    .verticalScroll(rememberScrollState())
            ) {
                Box {
                    // Null media becomes an empty list. Category chips in the title open that
                    // category by its id, and the badge slot stays empty when eventTiming returns
                    // null.
                    HeroHeader(e.media ?: emptyList()) {
                        HeroTitle(e.title, e.categories, { navController.openCategory(it.id) }, badge = { eventTiming(e)?.let { EventTimingBadge(it) } })
                    }
                    // The overlay is aligned to the top of the Box, so it sits over the hero image
                    // instead of below it.
                    DetailTopBarOverlay(
                        onBack = { navController.popBackStack() },
                        modifier = Modifier.align(Alignment.TopCenter),
                    ) {
                        // The toggle hands the new favourite state to setEventFavorite together
                        // with the event.
                        FavoriteButton(isFavorite = e.favorited, toggle = { setEventFavorite(e, it) })
                        // Only those who can manage the event get edit and delete.
                        if (e.canManage) {
                            // Edit navigates by a route string built from the event id; delete
                            // only opens the confirm dialog and removes nothing yet.
                            ManageButtons(onEdit = { navController.navigate("editEvent/${e.id}") }, onDelete = { showDeleteDialog = true })
                        }
                    }
                }

                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    SectionCard {
                        InfoTitle(Icons.Default.Schedule, stringResource(R.string.detail_date_time))
                        Text(e.dateRangeString, style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = 0.8f))
                    }

                    // The place card shows when the event names one; a tap opens the place.
                    if (e.locationName != null || e.locationAddress != null) {
                        // The id is read once, so the clickable modifier and the chevron always
                        // agree on whether the card links anywhere.
                        val locationId = e.location
                        // Only a card with a location id is tappable; a card with just a name or
                        // an address is shown but has no click and no chevron.
                        SectionCard(
                            modifier = if (locationId != null) Modifier.clickable { navController.openLocation(locationId) } else Modifier,
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // With only an address, the title falls back to the generic
                                    // "location" label.
                                    InfoTitle(Icons.Default.Place, e.locationName ?: stringResource(R.string.detail_location))
                                    e.locationAddress?.takeIf { it.isNotEmpty() }?.let {
                                        Text(it, style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.7f))
                                    }
                                }
                                if (locationId != null) {
                                    Icon(Icons.Default.ChevronRight, null, Modifier.size(18.dp), tint = Color.White.copy(alpha = 0.5f))
                                }
                            }
                        }
                    }

                    // The capacity card appears only when a capacity is set, and the number is
                    // shown as it is.
                    e.capacity?.let { capacity ->
                        SectionCard {
                            InfoTitle(Icons.Default.Groups, stringResource(R.string.detail_capacity))
                            Text(capacity.toString(), style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = 0.8f))
                        }
                    }

                    // An empty description is skipped, the same as a null one.
                    e.description?.takeIf { it.isNotEmpty() }?.let { DescriptionSection(it) }

                    val lat = e.latitudeDouble
                    val lng = e.longitudeDouble
                    // Example: name "Hall" and address "Main St 1" give "Hall, Main St 1", and a
                    // single part gives just that part. When both are absent, the empty string
                    // becomes null, so the calendar entry and the share text leave out the place.
                    val place = listOfNotNull(e.locationName, e.locationAddress).joinToString(", ").takeIf { it.isNotEmpty() }
                    // Order in the bar: calendar first and share last, both always present;
                    // tickets, directions and website appear only when their data exists.
                    DetailActionBar(buildList {
                        // Start and end are passed as epoch milliseconds, or as null when the
                        // event has no parsed instant.
                        add(
                            DetailActions.addToCalendar(
                                context, stringResource(R.string.detail_calendar), e.title,
                                e.startInstant?.toEpochMilli(), e.endInstant?.toEpochMilli(), place,
                            )
                        )
                        e.ticketUrl?.takeIf { it.isNotEmpty() }?.let { add(DetailActions.tickets(context, stringResource(R.string.detail_tickets), it)) }
                        // Directions need both coordinates of the event's place.
                        if (lat != null && lng != null) add(DetailActions.directions(context, stringResource(R.string.detail_directions), lat, lng, e.locationName))
                        e.sourceUrl?.takeIf { it.isNotEmpty() }?.let { add(DetailActions.website(context, stringResource(R.string.detail_website), it)) }
                        // Share text layout: title, a blank line, the date range, the place on its
                        // own line if there is one, the description after a blank line if present,
                        // and finally the event's web link after a blank line.
                        add(DetailActions.share(context, stringResource(R.string.action_share), buildString {
                            append(e.title)
                            append("\n\n${e.dateRangeString}")
                            place?.let { append("\n$it") }
                            e.description?.let { append("\n\n$it") }
                            append("\n\n${WebShareLink.url(WebShareLink.Kind.EVENT, e.id)}")
                        }))
                    })

                    e.categories?.takeIf { it.isNotEmpty() }?.let { cats ->
                        CategoriesSection(cats) { navController.openCategory(it.id) }
                    }
                    TagsSection(e.tagsArray)
                }
            }

            // The dialog sits inside the else branch, so it can only appear while an event is
            // loaded. Confirming closes the dialog before launching the delete.
            if (showDeleteDialog) {
                ConfirmDialog(
                    title = stringResource(R.string.detail_delete_event),
                    message = stringResource(R.string.detail_delete_confirm_message, e.title),
                    confirmLabel = stringResource(R.string.action_delete),
                    onConfirm = { showDeleteDialog = false; scope.launch { deleteEventAndGoBack(e, navController, context) } },
                    onDismiss = { showDeleteDialog = false },
                )
            }
        }
    }
}

/** "Happening now" on the primary colour, "Upcoming" and "Past" dimmed. */
@Composable
private fun EventTimingBadge(timing: EventTiming) {
    // The when covers every enum value with no else, so adding a timing value will not compile
    // until it gets a label here.
    val label = when (timing) {
        EventTiming.HAPPENING_NOW -> stringResource(R.string.detail_happening_now)
        EventTiming.UPCOMING -> stringResource(R.string.detail_upcoming)
        EventTiming.PAST -> stringResource(R.string.detail_past)
    }
    // Happening now gets black text on a primary-coloured pill; the other timings get white text
    // on a pill of 20% white.
    val now = timing == EventTiming.HAPPENING_NOW
    Text(
        label,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
        color = if (now) Color.Black else Color.White,
        modifier = Modifier
            .background(if (now) TelneTecPrimary else Color.White.copy(alpha = 0.2f), CircleShape)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** An icon and a title at the top of an info card. */
@Composable
internal fun InfoTitle(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description because the title beside it carries the meaning.
        Icon(icon, null, Modifier.size(20.dp), tint = TelneTecPrimary)
        Text(title, Modifier.padding(start = 8.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = Color.White)
    }
}
