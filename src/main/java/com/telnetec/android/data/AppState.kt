/*
 * Keeps app-wide UI state as observable flows that screens read and write directly. Some values
 * start from SessionManager, and collectors started in init write later changes back to it. Badge
 * counts come from four remote services, either fetched once or polled in a loop that the caller
 * starts and stops. The donation link is fetched once when the object is built and can be fetched
 * again later. All background work runs in one scope owned by this object.
 */
package com.telnetec.android.data

import com.telnetec.android.data.remote.AuthService
import com.telnetec.android.data.remote.ConversationAPIService
import com.telnetec.android.data.remote.GroupAPIService
import com.telnetec.android.data.remote.NotificationAPIService
import com.telnetec.android.data.remote.SettingsAPIService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AppState(
    private val sessionManager: SessionManager,
    private val authService: AuthService,
    private val groupService: GroupAPIService,
    private val conversationService: ConversationAPIService,
    private val notificationService: NotificationAPIService,
    private val settingsService: SettingsAPIService,
) {
    companion object {
        /**
         * The wait starts after each refresh finishes, so the real gap between polls is the
         * refresh time plus this interval.
         */
        private const val BADGE_POLLING_INTERVAL_MS = 30_000L
    }

    /**
     * SupervisorJob keeps one failed child, such as a persistence collector, from cancelling the
     * others or the polling loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds only the current polling loop and is null while polling is stopped.
     */
    private var badgePollingJob: Job? = null

    // Theme — persisted in SessionManager
    val useDarkMode = MutableStateFlow(sessionManager.useDarkMode)

    // Discover filters
    val discoverRadiusKm = MutableStateFlow(4.0)
    val filterUseRadius = MutableStateFlow(true)
    val radiusKm = MutableStateFlow(4.0)
    val postalCode = MutableStateFlow("")
    val filterOnlyMapPlaces = MutableStateFlow(false)
    val filterOnlyNonMapPosts = MutableStateFlow(false)
    val selectedCategoryIds = MutableStateFlow<Set<String>>(emptySet())

    // Map & Feed
    val mapShowFavoritesOnly = MutableStateFlow(false)
    val feedShowFavoritesOnly = MutableStateFlow(false)
    val feedSurroundingsOn = MutableStateFlow(false)

    // Meta-group surroundings radius (km), persisted in SessionManager.
    val metaGroupRadiusKm = MutableStateFlow(sessionManager.metaGroupRadiusKm)

    // Surroundings centres (home + near-you) restored from SessionManager.
    val feedSurroundingsCentres = MutableStateFlow(
        com.telnetec.android.ui.screens.discover.FeedSurroundings.Centres(
            nearYou = sessionManager.feedSurroundingsNearYou,
            home    = sessionManager.feedSurroundingsHome,
        ).orBoth()
    )

    // Groups
    val groupsShowFavoritesOnly = MutableStateFlow(false)

    // Badge counts — communityBadgeCount sums all three
    val pendingMemberCount = MutableStateFlow(0)       // pending join requests
    val pendingInvitationsCount = MutableStateFlow(0)  // pending group invitations
    val unreadMessageCount = MutableStateFlow(0)       // total unread messages across conversations
    /**
     * Recomputes whenever any of the three counts changes. For example, 2 pending + 1 invitation +
     * 5 unread gives 8. Eagerly with an initial 0 means value can be read before anyone collects.
     * notificationUnreadCount is not part of this sum.
     */
    val communityBadgeCount: StateFlow<Int> = combine(
        pendingMemberCount,
        pendingInvitationsCount,
        unreadMessageCount,
    ) { members, invitations, messages ->
        members + invitations + messages
    }.stateIn(scope, SharingStarted.Eagerly, 0)

    // Unread notification count.
    val notificationUnreadCount = MutableStateFlow(0)

    // User's interest category IDs
    val interestCategoryIds = MutableStateFlow(sessionManager.interestCategoryIds)

    // Content types the user subscribed to
    val selectedContentTypes = MutableStateFlow(sessionManager.selectedContentTypes)

    // Selected group category IDs
    val groupsCategoryIds = MutableStateFlow(sessionManager.groupsCategoryIds)

    // Donation URL fetched from the backend settings API (null until fetched / no link configured)
    val donationUrl = MutableStateFlow<String?>(null)

    /**
     * StateFlow skips equal values, so assigning the same value again does not trigger another
     * write to SessionManager.
     */
    init {
        // Persist to SessionManager whenever the in-memory state changes.
        // drop(1) skips the initial emission to avoid a redundant write at startup.
        scope.launch { interestCategoryIds.drop(1).collect { sessionManager.interestCategoryIds = it } }
        scope.launch { selectedContentTypes.drop(1).collect { sessionManager.selectedContentTypes = it } }
        scope.launch { groupsCategoryIds.drop(1).collect { sessionManager.groupsCategoryIds = it } }
        scope.launch { useDarkMode.drop(1).collect { sessionManager.useDarkMode = it } }
        scope.launch { metaGroupRadiusKm.drop(1).collect { sessionManager.metaGroupRadiusKm = it } }
        // Persist both centres on every change.
        scope.launch {
            // Both centres are written on every emission, even when only one of them changed.
            feedSurroundingsCentres.drop(1).collect { centres ->
                sessionManager.feedSurroundingsNearYou = centres.nearYou
                sessionManager.feedSurroundingsHome    = centres.home
            }
        }
        // This runs during construction, so the settings request starts as soon as AppState is
        // created.
        refreshSettings()
    }

    fun refreshSettings() {
        scope.launch {
            // Any failure becomes null, which also clears a link fetched earlier.
            val s = runCatching { settingsService.fetchSettings() }.getOrNull()
            donationUrl.value = s?.donationLinkOrNull
        }
    }

    fun startBadgePolling() {
        // Cancelling first means repeated start calls never leave two loops running.
        stopBadgePolling()
        badgePollingJob = scope.launch {
            // Cancellation also interrupts the delay, so stopping takes effect without waiting out
            // the interval.
            while (isActive) {
                refreshBadgeCounts()
                delay(BADGE_POLLING_INTERVAL_MS)
            }
        }
    }

    fun stopBadgePolling() {
        // Cancellation is cooperative: a refresh already in progress ends at its next suspension
        // point.
        badgePollingJob?.cancel()
        badgePollingJob = null
    }

    suspend fun refreshBadgeCounts() {
        // Signing out also clears notificationUnreadCount, so every badge, including
        // communityBadgeCount, drops to 0.
        if (!authService.isAuthenticated.value) {
            pendingMemberCount.value = 0
            pendingInvitationsCount.value = 0
            unreadMessageCount.value = 0
            notificationUnreadCount.value = 0
            return
        }
        // Fetch the four badge sources in parallel; each StateFlow is updated
        // only when its source succeeded.
        coroutineScope {
            val membersDeferred = async {
                runCatching { groupService.fetchAllPendingMembers() }.getOrNull()
            }
            val invitationsDeferred = async {
                runCatching { authService.fetchMyInvitations() }.getOrNull()
            }
            val unreadDeferred = async {
                // A null unreadCount counts as 0, so counts of 3, null and 2 sum to 5. Null data
                // gives 0.
                runCatching { conversationService.fetchConversations().data.orEmpty().sumOf { it.unreadCount ?: 0 } }
                    .getOrNull()
            }
            val notifDeferred = async {
                runCatching { notificationService.fetchUnreadCount() }.getOrNull()
            }

            // A source that failed leaves its count at the previous value instead of resetting it.
            membersDeferred.await()?.let { pendingMemberCount.value = it.size }
            invitationsDeferred.await()?.let { pendingInvitationsCount.value = it.size }
            unreadDeferred.await()?.let { unreadMessageCount.value = it }
            notifDeferred.await()?.let { notificationUnreadCount.value = it }
        }
    }

    /**
     * Fire-and-forget entry point for callers that are not coroutines. It can overlap with a
     * polling refresh, and the counts then hold whichever result was written last.
     */
    fun triggerBadgeRefresh() {
        scope.launch { refreshBadgeCounts() }
    }
}
