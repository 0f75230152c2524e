/*
 * Keeps the signed-in user's token, identity strings and app preferences in the private
 * SharedPreferences file "telnetec", and serves them through TokenStore, HomePlacePromptStore and
 * CreatorReminderStore. No property caches anything: each getter reads the file and each setter
 * writes it at once through edit, so separate instances opened on the same context share one
 * state. Nullable string properties remove their key on null, so a cleared value reads back as
 * null, not as an empty string.
 */
package com.telnetec.android.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.telnetec.android.data.remote.TokenStore
import java.time.LocalDate

class SessionManager(context: Context) : TokenStore, HomePlacePromptStore, CreatorReminderStore {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Setting null deletes the key, which is what turns isAuthenticated false after a logout.
     */
    override var authToken: String?
        get() = prefs.getString(KEY_AUTH_TOKEN, null)
        set(value) { prefs.edit { if (value == null) remove(KEY_AUTH_TOKEN) else putString(KEY_AUTH_TOKEN, value) } }

    override var knownUser: String?
        get() = prefs.getString(KEY_KNOWN_USER, null)
        set(value) { prefs.edit { if (value == null) remove(KEY_KNOWN_USER) else putString(KEY_KNOWN_USER, value) } }

    override var knownProfile: String?
        get() = prefs.getString(KEY_KNOWN_PROFILE, null)
        set(value) { prefs.edit { if (value == null) remove(KEY_KNOWN_PROFILE) else putString(KEY_KNOWN_PROFILE, value) } }

    /**
     * Only checks that a token string is stored; nothing here tests whether the server still
     * accepts it.
     */
    val isAuthenticated: Boolean get() = authToken != null

    /**
     * Getter and setter both copy the set, so callers never hold or mutate the instance that
     * SharedPreferences keeps, and later changes to a caller's set are not stored.
     */
    var interestCategoryIds: Set<String>
        get() = prefs.getStringSet(KEY_INTEREST_CATEGORY_IDS, emptySet())?.toSet() ?: emptySet()
        set(value) { prefs.edit { putStringSet(KEY_INTEREST_CATEGORY_IDS, value.toSet()) } }

    var selectedContentTypes: Set<String>
        get() = prefs.getStringSet(KEY_SELECTED_CONTENT_TYPES, emptySet())?.toSet() ?: emptySet()
        set(value) { prefs.edit { putStringSet(KEY_SELECTED_CONTENT_TYPES, value.toSet()) } }

    var groupsCategoryIds: Set<String>
        get() = prefs.getStringSet(KEY_GROUPS_CATEGORY_IDS, emptySet())?.toSet() ?: emptySet()
        set(value) { prefs.edit { putStringSet(KEY_GROUPS_CATEGORY_IDS, value.toSet()) } }
    // Meta group radius in kilometres, stored as a float.
    var metaGroupRadiusKm: Double
        get() = prefs.getFloat(KEY_META_GROUP_RADIUS_KM, DEFAULT_META_GROUP_RADIUS_KM).toDouble()
        set(value) { prefs.edit { putFloat(KEY_META_GROUP_RADIUS_KM, value.toFloat()) } }

    // Feed surroundings toggles: "near you" and "home", each on by default.
    var feedSurroundingsNearYou: Boolean
        get() = prefs.getBoolean(KEY_FEED_SURROUNDINGS_NEAR_YOU, true)
        set(value) { prefs.edit { putBoolean(KEY_FEED_SURROUNDINGS_NEAR_YOU, value) } }

    /**
     * Defaults to true until first written, like feedSurroundingsNearYou.
     */
    var feedSurroundingsHome: Boolean
        get() = prefs.getBoolean(KEY_FEED_SURROUNDINGS_HOME, true)
        set(value) { prefs.edit { putBoolean(KEY_FEED_SURROUNDINGS_HOME, value) } }

    // Stored newline-separated; blank IDs are dropped and an empty list removes the key.
    override var pendingHomePlaceUserIds: List<String>
        get() = prefs.getString(KEY_PENDING_HOME_PLACE_USER_IDS, null)
            ?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()
        set(value) {
            // Blank IDs are filtered before the empty check, so ["", " "] removes the key, while
            // ["a", "", "b"] is stored as "a\nb" and reads back as ["a", "b"].
            val ids = value.filter { it.isNotBlank() }
            prefs.edit {
                if (ids.isEmpty()) remove(KEY_PENDING_HOME_PLACE_USER_IDS)
                else putString(KEY_PENDING_HOME_PLACE_USER_IDS, ids.joinToString("\n"))
            }
        }

    /** Day of the last creator reminder for [userId]; null if unset or unparseable. */
    override fun lastCreatorReminderDay(userId: String): LocalDate? =
        prefs.getString(KEY_CREATOR_REMINDER_DAY_PREFIX + userId, null)
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    /**
     * Stored under "creatorReminderDay." plus userId, one key per user, in LocalDate's ISO text
     * form, which LocalDate.parse reads back in lastCreatorReminderDay.
     */
    override fun setLastCreatorReminderDay(userId: String, day: LocalDate) {
        prefs.edit { putString(KEY_CREATOR_REMINDER_DAY_PREFIX + userId, day.toString()) }
    }

    // Dark mode is on by default.
    var useDarkMode: Boolean
        get() = prefs.getBoolean(KEY_USE_DARK_MODE, true)
        set(value) { prefs.edit { putBoolean(KEY_USE_DARK_MODE, value) } }

    /**
     * Renaming PREFS_NAME or any key leaves values already saved under the old name unread.
     */
    companion object {
        private const val PREFS_NAME = "telnetec"
        private const val KEY_AUTH_TOKEN = "authToken"
        private const val KEY_KNOWN_USER = "knownUser"
        private const val KEY_KNOWN_PROFILE = "knownProfile"
        private const val KEY_INTEREST_CATEGORY_IDS = "interestCategoryIds"
        private const val KEY_SELECTED_CONTENT_TYPES = "selectedContentTypes"
        private const val KEY_GROUPS_CATEGORY_IDS = "groupsCategoryIds"
        private const val KEY_META_GROUP_RADIUS_KM = "metaGroupRadiusKm"
        /**
         * Public and a Float because getFloat needs a Float default; the getter widens it, giving
         * 10.0 km when nothing is stored.
         */
        const val DEFAULT_META_GROUP_RADIUS_KM = 10.0f
        private const val KEY_FEED_SURROUNDINGS_NEAR_YOU = "feedSurroundingsNearYou"
        private const val KEY_FEED_SURROUNDINGS_HOME = "feedSurroundingsHome"
        private const val KEY_PENDING_HOME_PLACE_USER_IDS = "pendingHomePlaceUserIds"
        private const val KEY_CREATOR_REMINDER_DAY_PREFIX = "creatorReminderDay."
        private const val KEY_USE_DARK_MODE = "useDarkMode"
    }
}
