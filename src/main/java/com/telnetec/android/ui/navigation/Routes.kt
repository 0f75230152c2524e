/*
 * Defines the app's navigation route strings and the NavController helpers that fill in their
 * placeholders. Plain constants name destinations that take no arguments. Patterns with braces
 * mark path or query arguments, and each open helper builds a concrete route by putting values
 * into the same shape as its pattern.
 */
package com.telnetec.android.ui.navigation

import android.net.Uri
import androidx.navigation.NavController

object Routes {
    const val DISCOVER = "discover"
    const val COMMUNITY = "community"
    const val CONVERSATIONS = "conversations"
    const val MARKETPLACE = "marketplace"
    const val MAP = "map"
    const val NOTIFICATIONS = "notifications"
    const val PROFILE = "profile"
    const val CREATE = "create"
    const val CREATE_EVENT = "createEvent"
    const val CREATE_GROUP = "createGroup"
    const val CREATE_PRODUCT = "createProduct"
    const val CREATE_POST = "createPost"
    const val NEW_CONVERSATION = "newConversation"
    const val CATEGORY_BROWSER = "categoryBrowser"

    const val HONEYDROP_HISTORY = "honeyDropHistory"
    const val PENDING_GROUPS = "pendingGroups"
    const val EDIT_PROFILE = "editProfile"
    const val CHANGE_PASSWORD = "changePassword"
    const val MY_CLAIMS = "myClaims"
    const val HOW = "how"
    const val HOST_INVITES = "hostInvites"
    const val PURCHASE_QR = "purchaseQr"
    const val PURCHASE_SCAN = "purchaseScan"

    const val CONNECT = "connect"

    // home-location setup
    const val HOME_PLACE_SETUP = "homePlaceSetup"

    /**
     * Path-argument patterns: the segment in braces is filled in by a helper below, e.g.
     * openEvent("42") navigates to "event/42".
     */
    const val LOCATION_DETAIL = "location/{id}"
    const val EVENT_DETAIL = "event/{id}"
    const val PRODUCT_DETAIL = "product/{id}"
    const val USER_DETAIL = "user/{userId}"
    const val POST_DETAIL = "post/{id}"
    const val EDIT_POST = "editPost/{id}"
    const val CATEGORY_DETAIL = "category/{id}"

    const val GROUP_DETAIL = "group/{id}"
    const val META_GROUP = "metaGroup/{id}"
    /**
     * Every argument here is a query parameter, so the helper can leave any of them blank.
     */
    const val CONVERSATION_DETAIL =
        "conversation?conversationId={conversationId}&peerUserId={peerUserId}&productId={productId}"
    const val GROUP_CHAT = "groupChat/{id}"
    const val CREATE_LOCATION = "createLocation?lat={lat}&lon={lon}&name={name}"
    const val EDIT_LOCATION = "editLocation/{id}"
    const val INVITE_USER = "inviteUser/{id}"
    const val MANAGE_MEMBERS = "groupMembers/{id}"
    const val EDIT_GROUP = "editGroup/{id}"
    const val EDIT_PRODUCT = "editProduct/{id}"
    const val EDIT_EVENT = "editEvent/{id}"
}

/**
 * Ids are inserted as given, with no URI encoding.
 */
fun NavController.openLocation(id: String) = navigate("location/$id")
fun NavController.openEvent(id: String) = navigate("event/$id")
fun NavController.openPost(id: String) = navigate("post/$id")
fun NavController.openProduct(id: String) = navigate("product/$id")
fun NavController.openUser(userId: String) = navigate("user/$userId")
fun NavController.openCategory(id: String) = navigate("category/$id")
fun NavController.openGroup(id: String) = navigate("group/$id")
fun NavController.openMetaGroup(id: String) = navigate("metaGroup/$id")
fun NavController.openGroupChat(id: String) = navigate("groupChat/$id")
/**
 * Null arguments become empty strings, so all three keys always appear; openConversation(null,
 * "u7") yields "conversation?conversationId=&peerUserId=u7&productId=".
 */
fun NavController.openConversation(conversationId: String?, peerUserId: String?, productId: String? = null) = navigate(
    "conversation?conversationId=${conversationId ?: ""}&peerUserId=${peerUserId ?: ""}&productId=${productId ?: ""}",
)
/**
 * Only name is URI-encoded, while coordinates use Double's default text; openCreateLocation(1.5,
 * 2.0, "My Place") gives "createLocation?lat=1.5&lon=2.0&name=My%20Place".
 */
fun NavController.openCreateLocation(lat: Double? = null, lon: Double? = null, name: String? = null) = navigate(
    "createLocation?lat=${lat ?: ""}&lon=${lon ?: ""}&name=${Uri.encode(name ?: "")}",
)
