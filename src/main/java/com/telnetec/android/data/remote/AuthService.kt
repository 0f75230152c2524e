package com.telnetec.android.data.remote

import com.telnetec.android.data.ChatDrafts
import com.telnetec.android.data.HomePlacePromptStore
import com.telnetec.android.data.Session
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.model.APIUser
import com.telnetec.android.data.model.AuthCredentials
import com.telnetec.android.data.model.AuthResponse
import com.telnetec.android.data.model.ChangePasswordRequest
import com.telnetec.android.data.model.ForgotPasswordRequest
import com.telnetec.android.data.model.HomePlace
import com.telnetec.android.data.model.HomePlaceEnvelope
import com.telnetec.android.data.model.HomePlaceRequest
import com.telnetec.android.data.model.HoneyDropHistory
import com.telnetec.android.data.model.ProfileUpdateRequest
import com.telnetec.android.data.model.ResetPasswordRequest
import com.telnetec.android.data.model.RolePromotionRequest
import com.telnetec.android.data.model.SecureAccountRequest
import com.telnetec.android.data.model.UserProfile
import com.telnetec.android.data.model.UserRole
import com.telnetec.android.data.model.UserTitleRequest
import com.telnetec.android.data.rememberHomePlaceQuestion
import com.telnetec.android.data.shouldAskHomePlaceQuestion
import com.telnetec.android.data.stopAskingHomePlaceQuestion
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AuthService(
    private val api: ApiClient,
    private val homePlacePrompts: HomePlacePromptStore,
    private val chatDrafts: ChatDrafts,
) {
    private val session = api.session

    val currentUser: StateFlow<APIUser?> get() = _currentUser
    private val _currentUser = MutableStateFlow<APIUser?>(null)

    /** The signed-in user's full profile, held for the session and published to
     *  disk so a cold start can restore it. */
    val myProfile: StateFlow<UserProfile?> get() = _myProfile
    private val _myProfile = MutableStateFlow<UserProfile?>(null)

    /** Whether a profile request still owes [_myProfile] an answer. Set when a fetch
     *  fails; [loadCurrentUser] fetches the profile again once the token verifies. */
    @Volatile
    private var profileOwed = false

    val isAuthenticated: StateFlow<Boolean> get() = _isAuthenticated
    /**
     * Starts from whether a token survived from the last run; loadCurrentUser settles it later.
     */
    private val _isAuthenticated = MutableStateFlow(session.current() != null)

    init {
        // Restore the signed-in state synchronously from what the session remembered.
        // The stored profile is only used if it belongs to the restored user.
        session.knownUser()?.let { stored ->
            runCatching { api.gson.fromJson(stored, APIUser::class.java) }.getOrNull()?.let { showUser(it) }
        }
        // Runs after the user is restored, so the id check compares against it; if the user failed
        // to parse, there is no current id and the profile is not restored.
        session.knownProfile()?.let { stored ->
            runCatching { api.gson.fromJson(stored, UserProfile::class.java) }.getOrNull()
                ?.takeIf { it.userId == _currentUser.value?.id }
                ?.let { _myProfile.value = it }
        }
        // Every way the session ends runs the same cleanup.
        session.onEnded { endSession() }
    }

    fun hasToken(): Boolean = session.current() != null

    suspend fun register(
        email: String,
        password: String,
        username: String,
        firstName: String? = null,
        lastName: String? = null,
        homePlace: HomePlaceRequest? = null,
    ): APIUser {
        val request = AuthCredentials(email, password, username, firstName, lastName, homePlace)
        // The ticket is taken before the request, so a session that ends or changes while the
        // request is in flight makes openSession throw instead of opening over it.
        val ticket = session.ticket()
        val auth = api.single<AuthResponse>(
            "POST",
            "/auth/register",
            request,
            object : TypeToken<AuthResponse>() {}.type,
        )
        openSession(ticket, auth)
        // A new account without a home place is flagged so the question is shown later.
        if (auth.user.homePlace == null) homePlacePrompts.rememberHomePlaceQuestion(auth.user.id)
        return auth.user
    }

    suspend fun login(email: String, password: String): APIUser {
        val ticket = session.ticket()
        val auth = try {
            api.single<AuthResponse>(
                "POST",
                "/auth/login",
                AuthCredentials(email, password),
                object : TypeToken<AuthResponse>() {}.type,
            )
        } catch (e: ApiException.Unauthorized) {
            // Tagged so callers can match on the code rather than the wording.
            if (e.errorCode == null) e.errorCode = "LOGIN_REFUSED"
            throw e
        } catch (e: ApiException.Forbidden) {
            // A code already sent by the server is kept; the default only fills a gap.
            if (e.errorCode == null) e.errorCode = "LOGIN_ACCOUNT_DISABLED"
            throw e
        }
        // Best-effort fetch of the full user with the new token; it is only used
        // when it belongs to the same account the login answered for.
        val fetched = try {
            api.single<APIUser>(
                "GET",
                "/auth/me",
                null,
                object : TypeToken<APIUser>() {}.type,
                bearer = auth.token,
            ).takeIf { it.id == auth.user.id }
        } catch (e: ApiException) {
            null
        }
        // One ticket covers both requests, so a session change during either one makes this throw.
        openSession(ticket, auth, user = fetched ?: auth.user)
        return fetched ?: auth.user
    }

    /**
     * Upgrades the current account to one with [email] and [password]. The
     * returned session opens together with the response, and the user is then
     * reloaded from the server.
     */
    suspend fun secureAccount(email: String, password: String): APIUser {
        val ticket = session.ticket()
        val auth = api.single<AuthResponse>(
            "POST",
            "/auth/me/secure",
            SecureAccountRequest(email, password),
            object : TypeToken<AuthResponse>() {}.type,
        )
        openSession(ticket, auth)
        loadCurrentUser()
        // Falls back to the response's user when the reload failed or the session moved on before
        // it published.
        return _currentUser.value ?: auth.user
    }

    fun logout() {
        // Only the session is closed here; the state is cleared by endSession
        // once the session announces its end.
        session.close()
    }

    suspend fun deleteAccount() {
        api.delete("/auth/me")
    }

    suspend fun loadCurrentUser() {
        // Without a session there is nothing to load.
        if (session.ifCurrent(null) { _isAuthenticated.value = false }) return
        val started = session.current() ?: return
        val user = try {
            api.single<APIUser>("GET", "/auth/me", null, object : TypeToken<APIUser>() {}.type)
        } catch (e: ApiException) {
            // A failure here is inconclusive, so the session is kept.
            return
        }
        // Applied only if the session hasn't moved on during the request and no other user has
        // been published in the meantime.
        inSession(started, user.id) {
            dropProfileOfAnotherAccount(user.id)
            showUser(user)
            _isAuthenticated.value = true
        }
        // The token verified, so a profile an earlier fetch failed to get is
        // fetched again, as long as the session has not moved on.
        if (profileOwed && session.current() == started) {
            runCatching { fetchMyProfile() }
        }
    }

    suspend fun promoteUser(userId: String, role: UserRole): APIUser =
        api.single(
            "PUT",
            "/auth/promote/$userId",
            RolePromotionRequest(role),
            object : TypeToken<APIUser>() {}.type,
        )

    /** Fetches the signed-in user's full profile, keeps it in [myProfile], and
     *  returns it. A failure is rethrown and leaves the profile owed (see
     *  [profileOwed]). */
    suspend fun fetchMyProfile(): UserProfile {
        // The session the request was made under; the answer is only held for it.
        val askedWith = session.current()
        val profile = try {
            api.single<UserProfile>("GET", "/auth/me/profile", null, object : TypeToken<UserProfile>() {}.type)
        } catch (e: ApiException) {
            // The profile is marked owed only if the session that asked is still current; a
            // failure from an ended session must not make the next session refetch.
            if (session.current() == askedWith) profileOwed = true
            throw e
        }
        profileOwed = false
        holdMyProfile(profile, askedWith)
        return profile
    }

    /** Holds a profile the server has confirmed, published for the next cold start,
     *  but only within the session that asked for it. */
    private fun holdMyProfile(profile: UserProfile, askedWith: String?) {
        inSession(askedWith, profile.userId) {
            _myProfile.value = profile
            session.rememberProfile(api.gson.toJson(profile))
        }
    }

    /** Runs [keep] only while [askedWith] is still the current session and the
     *  current user, if any, is [userId]. */
    private fun inSession(askedWith: String?, userId: String?, keep: () -> Unit) {
        // A request sent with no session keeps nothing.
        if (askedWith == null) return
        session.ifCurrent(askedWith) {
            val current = _currentUser.value
            // With no current user yet, the answer is kept, e.g. a profile fetched before the user
            // has loaded.
            if (current == null || current.id == userId) keep()
        }
    }

    /** Forgets a held profile that belongs to a different account than [userId]. */
    private fun dropProfileOfAnotherAccount(userId: String?) {
        // Also clears a held profile when userId is null.
        if (_myProfile.value?.userId != userId) _myProfile.value = null
    }

    /** The home place stored on the server; null when none is set. */
    suspend fun fetchMyHomePlace(): HomePlace? =
        api.single<APIUser>("GET", "/auth/me", null, object : TypeToken<APIUser>() {}.type).homePlace

    /**
     * Stores the user's home place and refreshes the signed-in user. When the
     * response carries no home place, the requested one is used.
     */
    suspend fun setHomePlace(request: HomePlaceRequest): HomePlace {
        // Keyed to the session the request was sent under.
        val askedWith = session.current()
        val envelope = api.single<HomePlaceEnvelope>(
            "PUT",
            "/auth/me/home-place",
            request,
            object : TypeToken<HomePlaceEnvelope>() {}.type,
        )
        // When the envelope carries no home place, it is built from the request's own fields.
        val stored = envelope.homePlace ?: HomePlace(request.name, request.latitude, request.longitude, request.city, request.country)
        // The home place is shown locally before the reload, so the change appears even when the
        // reload fails.
        applyHomePlace(askedWith, stored, answersTheQuestion = true)
        refreshAfterHomePlaceChange()
        return stored
    }

    /** Whether to show the home-place question to the signed-in user. */
    fun shouldAskForHomePlace(): Boolean {
        val user = _currentUser.value
        return homePlacePrompts.shouldAskHomePlaceQuestion(user?.id, user?.homePlace != null)
    }

    /** Records that the signed-in user chose not to be asked again. */
    fun stopAskingForHomePlace() {
        _currentUser.value?.id?.let { homePlacePrompts.stopAskingHomePlaceQuestion(it) }
    }

    /** Removes the home place and refreshes the signed-in user. */
    suspend fun clearHomePlace() {
        val askedWith = session.current()
        api.delete("/auth/me/home-place")
        applyHomePlace(askedWith, null, answersTheQuestion = false)
        refreshAfterHomePlaceChange()
    }

    private fun applyHomePlace(askedWith: String?, place: HomePlace?, answersTheQuestion: Boolean) {
        session.ifCurrent(askedWith) {
            // With no current user, nothing is applied and the prompt state is left as it is.
            val user = _currentUser.value ?: return@ifCurrent
            // Only setting a place answers the question; clearing one leaves the prompt state
            // untouched.
            if (answersTheQuestion) homePlacePrompts.stopAskingHomePlaceQuestion(user.id)
            showUser(user.copy(homePlace = place))
        }
    }

    /** The write already succeeded, so a failed reload is ignored. */
    private suspend fun refreshAfterHomePlaceChange() {
        runCatching { loadCurrentUser() }
    }

    /** Saves the user's profile and holds the server's answer. */
    suspend fun updateMyProfile(request: ProfileUpdateRequest): UserProfile {
        // The profile belongs to the session it was sent under.
        val askedWith = session.current()
        val profile = api.single<UserProfile>(
            "PUT",
            "/auth/me/profile",
            request,
            object : TypeToken<UserProfile>() {}.type,
        )
        holdMyProfile(profile, askedWith)
        return profile
    }

    /** The signed-in user's groups. */
    suspend fun fetchMyGroups(): List<APIGroup> =
        api.list("GET", "/auth/me/groups", null, object : TypeToken<APIGroup>() {}.type)

    /** Invitations addressed to the signed-in user. */
    suspend fun fetchMyInvitations(): List<APIGroup> =
        api.list("GET", "/auth/me/invitations", null, object : TypeToken<APIGroup>() {}.type)

    /** The signed-in user's own pending join requests. */
    suspend fun fetchMyJoinRequests(): List<APIGroup> =
        api.list("GET", "/auth/me/join-requests", null, object : TypeToken<APIGroup>() {}.type)

    /** The signed-in user's HoneyDrop history. */
    suspend fun fetchHoneyDropHistory(): HoneyDropHistory =
        api.single("GET", "/auth/me/honeydrops", null, object : TypeToken<HoneyDropHistory>() {}.type)

    /** Sets another user's custom title. */
    suspend fun setUserTitle(userId: String, title: String): UserProfile =
        api.single(
            "PUT",
            "/auth/users/$userId/title",
            UserTitleRequest(title),
            object : TypeToken<UserProfile>() {}.type,
        )

    /** Changes the signed-in user's password. */
    suspend fun changePassword(currentPassword: String, newPassword: String) {
        api.noData(
            "PUT",
            "/auth/me/password",
            body = ChangePasswordRequest(currentPassword, newPassword),
        )
    }

    /** Asks the server to send a reset link for [email]. */
    suspend fun forgotPassword(email: String) {
        api.noData("POST", "/auth/forgot-password", body = ForgotPasswordRequest(email))
    }

    /** Sets [newPassword] using a reset [token]. */
    suspend fun resetPassword(token: String, newPassword: String) {
        api.noData(
            "POST",
            "/auth/reset-password",
            body = ResetPasswordRequest(token, newPassword),
        )
    }

    /** Opens the session from a successful auth response. The user is only
     *  published if the [ticket] still opens the session. */
    private fun openSession(
        ticket: SessionGate.Ticket,
        auth: AuthResponse,
        user: APIUser = auth.user,
    ) {
        // A false result from open means the ticket no longer opens the session; Unauthorized is
        // thrown and no user is published. The old profile is dropped before the new user is
        // shown, so a profile never sits beside a user it doesn't belong to.
        if (!session.open(ticket, auth.token) {
                dropProfileOfAnotherAccount(user.id)
                showUser(user)
                _isAuthenticated.value = true
            }
        ) throw ApiException.Unauthorized()
    }

    /** Publishes a user as current and remembers it for the next cold start. */
    private fun showUser(user: APIUser) {
        // The Session fields are set before the flow emits, so code reading them from a collector
        // sees the new user.
        Session.currentUserId = user.id
        Session.currentUser = user
        _currentUser.value = user
        session.rememberUser(api.gson.toJson(user))
    }

    /** Cleanup for every way the session ends. Reads the user's id before the
     *  state is cleared. */
    private fun endSession() {
        // Falls back to Session.currentUserId for the case where the flow already holds null.
        val wasSignedInAs = _currentUser.value?.id ?: Session.currentUserId
        chatDrafts.clearOnLogout(wasSignedInAs)
        clearSession()
    }

    private fun clearSession() {
        Session.currentUserId = null
        Session.currentUser = null
        _currentUser.value = null
        // profileOwed is reset too, so a failure from this session doesn't trigger a refetch in
        // the next one.
        _myProfile.value = null
        profileOwed = false
        _isAuthenticated.value = false
    }
}
