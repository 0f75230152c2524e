/*
 * Holds process-wide references to the session, the HTTP client, draft storage, map consent, every
 * API service and AppState as lateinit properties that init assigns in one pass. The application
 * context feeds SessionManager and the draft storage, SessionManager feeds ApiClient, and that one
 * ApiClient instance is passed to each API service. AppState is built last from references already
 * assigned. Reading any property before init has run throws UninitializedPropertyAccessException,
 * and a second init call replaces every reference with new instances while earlier holders keep
 * the old ones.
 */
package com.telnetec.android

import android.content.Context
import com.telnetec.android.data.AppState
import com.telnetec.android.data.ChatDrafts
import com.telnetec.android.data.DraftStorageService
import com.telnetec.android.data.MapConsent
import com.telnetec.android.data.SessionManager
import com.telnetec.android.data.SharedPrefsMapConsentStore
import com.telnetec.android.data.remote.ApiClient
import com.telnetec.android.data.remote.AuthService
import com.telnetec.android.data.remote.BlockAPIService
import com.telnetec.android.data.remote.CategoryAPIService
import com.telnetec.android.data.remote.ClaimAPIService
import com.telnetec.android.data.remote.CommentAPIService
import com.telnetec.android.data.remote.ConversationAPIService
import com.telnetec.android.data.remote.EventAPIService
import com.telnetec.android.data.remote.FavoriteAPIService
import com.telnetec.android.data.remote.GeoAPIService
import com.telnetec.android.data.remote.GroupAPIService
import com.telnetec.android.data.remote.HostInviteAPIService
import com.telnetec.android.data.remote.LocationAPIService
import com.telnetec.android.data.remote.MediaAPIService
import com.telnetec.android.data.remote.NotificationAPIService
import com.telnetec.android.data.remote.PostAPIService
import com.telnetec.android.data.remote.ProductAPIService
import com.telnetec.android.data.remote.PurchaseAPIService
import com.telnetec.android.data.remote.ReportAPIService
import com.telnetec.android.data.remote.SettingsAPIService
import com.telnetec.android.data.remote.UserAPIService
import com.telnetec.android.ui.components.startGoogleMapsSdk

/**
 * Manual DI container. Builds each service exactly once, in dependency order.
 * Application.onCreate() calls init() before any UI reads from it.
 *
 * Invariants:
 *   • apiClient is shared across all API services.
 *   • The Google Maps SDK is started only through the MapConsent callback.
 *
 * ```
 * STARTUP (Application.onCreate()):
 *   ServiceLocator.init(context)
 *     ├─► Build SessionManager
 *     ├─► Build ApiClient (uses SessionManager as its token store)
 *     ├─► Build DraftStorageService and ChatDrafts
 *     ├─► Build MapConsent (starts the Google Maps SDK on consent)
 *     ├─► Build AuthService and all API services
 *     └─► Build AppState
 * ```
 */
object ServiceLocator {
    // All properties are set by init(context); call it before reading.
    lateinit var geoService: GeoAPIService

    /**
     * Only init can assign this client, and TelneTecApp's image loader reads its okHttpClient, so
     * image requests and API calls go through the same client.
     */
    lateinit var apiClient: ApiClient
        private set
    lateinit var authService: AuthService
        private set
    lateinit var sessionManager: SessionManager
        private set
    lateinit var appState: AppState
        private set
    /**
     * Holds the application context rather than whatever context init received, so this
     * process-wide object does not keep an Activity alive.
     */
    lateinit var appContext: Context
        private set
    lateinit var postService: PostAPIService
        private set
    lateinit var groupService: GroupAPIService
        private set
    lateinit var conversationService: ConversationAPIService
        private set
    lateinit var categoryService: CategoryAPIService
        private set
    lateinit var eventService: EventAPIService
        private set
    lateinit var productService: ProductAPIService
        private set
    lateinit var purchaseService: PurchaseAPIService
        private set
    lateinit var claimService: ClaimAPIService
        private set
    lateinit var favoriteService: FavoriteAPIService
        private set
    lateinit var mediaService: MediaAPIService
        private set
    lateinit var commentService: CommentAPIService
        private set
    lateinit var userService: UserAPIService
        private set
    lateinit var blockService: BlockAPIService
        private set
    lateinit var locationService: LocationAPIService
        private set
    lateinit var reportService: ReportAPIService
        private set
    lateinit var notificationService: NotificationAPIService
        private set
    lateinit var hostInviteService: HostInviteAPIService
        private set
    lateinit var settingsService: SettingsAPIService
        private set
    lateinit var draftStorage: DraftStorageService
        private set
    lateinit var chatDrafts: ChatDrafts
        private set

    /**
     * Persisted "maps allowed?" choice (backed by SharedPrefsMapConsentStore). On consent it
     * starts the Google Maps SDK.
     */
    lateinit var mapConsent: MapConsent
        private set

    fun init(context: Context) {
        // Must come first because SessionManager, DraftStorageService and the map consent store
        // all take appContext.
        appContext = context.applicationContext
        sessionManager = SessionManager(appContext)
        // Built after SessionManager because it takes it as a constructor argument; swapping the
        // two lines would read an unset lateinit and throw.
        apiClient = ApiClient(sessionManager)

        draftStorage = DraftStorageService(appContext)
        // Wraps draftStorage, so that must already be assigned; AuthService below takes
        // chatDrafts, so this line has to stay above it.
        chatDrafts = ChatDrafts(draftStorage)

        // The Google Maps SDK is started only once the user consents.
        mapConsent = MapConsent(
            SharedPrefsMapConsentStore(appContext),
        ) { startGoogleMapsSdk(appContext) }

        // Needs apiClient, sessionManager and chatDrafts, so it can only run after all three are
        // assigned.
        authService = AuthService(apiClient, sessionManager, chatDrafts = chatDrafts)
        // Each service from here to hostInviteService takes only the shared apiClient and none
        // takes another service, so their order among themselves does not matter.
        locationService = LocationAPIService(apiClient)
        eventService = EventAPIService(apiClient)
        postService = PostAPIService(apiClient)
        productService = ProductAPIService(apiClient)
        groupService = GroupAPIService(apiClient)
        mediaService = MediaAPIService(apiClient)
        conversationService = ConversationAPIService(apiClient)
        commentService = CommentAPIService(apiClient)
        categoryService = CategoryAPIService(apiClient)
        favoriteService = FavoriteAPIService(apiClient)
        userService = UserAPIService(apiClient)
        blockService = BlockAPIService(apiClient)
        reportService = ReportAPIService(apiClient)
        geoService = GeoAPIService(apiClient)
        purchaseService = PurchaseAPIService(apiClient)
        claimService = ClaimAPIService(apiClient)
        notificationService = NotificationAPIService(apiClient)
        settingsService = SettingsAPIService(apiClient)
        hostInviteService = HostInviteAPIService(apiClient)
        // Built last because it takes six references assigned above; moving it before authService,
        // groupService, conversationService, notificationService or settingsService would read an
        // unset lateinit and throw.
        appState = AppState(
            sessionManager = sessionManager,
            authService = authService,
            groupService = groupService,
            conversationService = conversationService,
            notificationService = notificationService,
            settingsService = settingsService,
        )

    }
}
