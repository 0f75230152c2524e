/*
 * Maps each route string the app navigates to onto its screen composable, all inside one NavHost
 * driven by the caller's NavHostController. Plain routes render a screen with no input. Detail,
 * edit, group and chat routes carry one required path argument, which is read from the back stack
 * entry and passed to the screen as a string. Two routes take optional query arguments that
 * default to empty strings and reach their screens as null when blank. Every screen gets the same
 * controller, so its own navigation calls must build routes matching these patterns exactly.
 */
package com.telnetec.android.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.telnetec.android.ui.screens.community.CommunityTabScreen
import com.telnetec.android.ui.screens.community.GroupChatScreen
import com.telnetec.android.ui.screens.community.GroupDetailScreen
import com.telnetec.android.ui.screens.community.CreateGroupScreen
import com.telnetec.android.ui.screens.community.EditGroupScreen
import com.telnetec.android.ui.screens.community.InviteUserScreen
import com.telnetec.android.ui.screens.community.ManageMembersScreen
import com.telnetec.android.ui.screens.community.SubgroupsMetaGroupScreen
import com.telnetec.android.ui.screens.community.PendingGroupsScreen
import com.telnetec.android.ui.screens.community.MarketplaceScreen
import com.telnetec.android.ui.screens.community.ConnectScreen
import com.telnetec.android.ui.screens.create.CreateTabScreen
import com.telnetec.android.ui.screens.details.CategoryDetailScreen
import com.telnetec.android.ui.screens.details.CategoryBrowserScreen
import com.telnetec.android.ui.screens.details.EventDetailScreen
import com.telnetec.android.ui.screens.details.LocationDetailScreen
import com.telnetec.android.ui.screens.details.PostDetailScreen
import com.telnetec.android.ui.screens.details.ProductDetailScreen
import com.telnetec.android.ui.screens.details.UserDetailScreen
import com.telnetec.android.ui.screens.discover.DiscoverTabScreen
import com.telnetec.android.ui.screens.forms.CreateEventScreen
import com.telnetec.android.ui.screens.forms.EditEventScreen
import com.telnetec.android.ui.screens.forms.CreateLocationScreen
import com.telnetec.android.ui.screens.forms.EditLocationScreen
import com.telnetec.android.ui.screens.forms.CreatePostScreen
import com.telnetec.android.ui.screens.forms.EditPostScreen
import com.telnetec.android.ui.screens.forms.CreateProductScreen
import com.telnetec.android.ui.screens.forms.EditProductScreen
import com.telnetec.android.ui.screens.how.HowGuideScreen
import com.telnetec.android.ui.screens.map.MapTabScreen
import com.telnetec.android.ui.screens.messaging.ConversationDetailScreen
import com.telnetec.android.ui.screens.messaging.ConversationsListScreen
import com.telnetec.android.ui.screens.messaging.NewConversationScreen
import com.telnetec.android.ui.screens.profile.ChangePasswordScreen
import com.telnetec.android.ui.screens.profile.EditProfileScreen
import com.telnetec.android.ui.screens.profile.HomePlaceSetupScreen
import com.telnetec.android.ui.screens.profile.HoneyDropHistoryScreen
import com.telnetec.android.ui.screens.profile.HostInvitesScreen
import com.telnetec.android.ui.screens.profile.MyClaimsScreen
import com.telnetec.android.ui.screens.profile.NotificationsScreen
import com.telnetec.android.ui.screens.profile.ProfileTabScreen
import com.telnetec.android.ui.screens.purchase.PurchaseQrScreen
import com.telnetec.android.ui.screens.purchase.PurchaseScanScreen

/**
 * The controller is created and owned by the caller, so code outside this host can navigate with
 * the same back stack; modifier is applied only to the NavHost container.
 */
@Composable
fun AppNavHost(
    navController: NavHostController,
    modifier: Modifier = Modifier,
) {
    // The map tab is the start destination and so the root of the back stack; this string must
    // match a route declared below.
    NavHost(navController = navController, startDestination = "map", modifier = modifier) {
        // ── 5 tabs ──
        composable("map") { MapTabScreen(navController) }
        composable("discover") {
            DiscoverTabScreen(navController)
        }
        composable("create") { CreateTabScreen(navController) }
        composable("community") { CommunityTabScreen(navController) }
        composable("profile") { ProfileTabScreen(navController) }

        // ── Detail screens (pushed on root) ──
        composable(
            route = "location/{id}",
        ) { entry ->
            entry.arguments?.getString("id")?.let { LocationDetailScreen(navController, it) }
        }
        // Like location above, the {id} segment is required and is read as a string because no
        // navArgument is declared. For example, navigating to "event/42" renders
        // EventDetailScreen(navController, "42"). If the arguments bundle or the id is null, the
        // ?.let skips the call and the destination renders nothing.
        composable(
            route = "event/{id}",
        ) { entry ->
            entry.arguments?.getString("id")?.let { EventDetailScreen(navController, it) }
        }
        composable(
            route = "post/{id}",
        ) { entry ->
            entry.arguments?.getString("id")?.let { PostDetailScreen(navController, it) }
        }
        composable(
            route = "product/{id}",
        ) { entry ->
            entry.arguments?.getString("id")?.let { ProductDetailScreen(navController, it) }
        }
        // The placeholder here is userId rather than id, so the key passed to getString must match
        // it; with any other key getString yields null and the ?.let renders nothing.
        composable(
            route = "user/{userId}",
        ) { entry ->
            entry.arguments?.getString("userId")?.let { UserDetailScreen(navController, it) }
        }
        composable(
            route = "category/{id}",
        ) { entry ->
            entry.arguments?.getString("id")?.let { CategoryDetailScreen(navController, it) }
        }
        // Takes no argument, unlike the category/{id} route above, so both routes can be
        // registered side by side.
        composable("categoryBrowser") {
            CategoryBrowserScreen(navController)
        }

        // ── Form screens (pushed on root) ──
        composable(
            route = "createLocation?lat={lat}&lon={lon}&name={name}",
            arguments = listOf(
                navArgument("lat") { type = NavType.StringType; defaultValue = "" },
                navArgument("lon") { type = NavType.StringType; defaultValue = "" },
                navArgument("name") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { entry ->
            val lat = entry.arguments?.getString("lat")?.toDoubleOrNull()
            val lon = entry.arguments?.getString("lon")?.toDoubleOrNull()
            // takeIf maps the empty default and whitespace-only names to null, so the screen gets
            // either a real name or null, never "".
            val name = entry.arguments?.getString("name")?.takeIf { it.isNotBlank() }
            // Named arguments keep the two Double values from being swapped if the screen's
            // parameter order changes.
            CreateLocationScreen(navController, initialLat = lat, initialLon = lon, initialName = name)
        }
        // The create routes carry no id, while the matching edit routes below take the id of an
        // existing item.
        composable("createEvent") { CreateEventScreen(navController) }
        composable("createPost") { CreatePostScreen(navController) }
        composable("createProduct") { CreateProductScreen(navController) }
        // The edit routes mirror the detail routes: same single id path argument and the same skip
        // when it is null.
        composable(
            route = "editLocation/{id}",
        ) { entry ->
            entry.arguments?.getString("id")?.let { EditLocationScreen(navController, it) }
        }
        composable(
            route = "editEvent/{id}",
        ) { entry ->
            entry.arguments?.getString("id")?.let { EditEventScreen(navController, it) }
        }
        composable(
            route = "editPost/{id}",
        ) { entry ->
            entry.arguments?.getString("id")?.let { EditPostScreen(navController, it) }
        }
        composable(
            route = "editProduct/{id}",
        ) { entry ->
            entry.arguments?.getString("id")?.let { EditProductScreen(navController, it) }
        }

        // ── Groups ──
        composable(
            route = "group/{id}",
        ) { entry ->
            entry.arguments?.getString("id")?.let { GroupDetailScreen(navController, it) }
        }
        composable("createGroup") {
            CreateGroupScreen(navController)
        }
        // Shares the id-passing pattern of group/{id}; each group-related route takes its id as a
        // path segment.
        composable(
            route = "editGroup/{id}",
        ) { entry ->
            entry.arguments?.getString("id")?.let { EditGroupScreen(navController, it) }
        }
        // The groupMembers route renders ManageMembersScreen with the id from the path.
        composable(
            route = "groupMembers/{id}",
        ) { entry ->
            entry.arguments?.getString("id")?.let { ManageMembersScreen(navController, it) }
        }
        // Takes no argument, so the screen must work out on its own which items to list.
        composable("pendingGroups") {
            PendingGroupsScreen(navController)
        }
        // Marketplace + Connect composition under Community.
        composable("marketplace") {
            MarketplaceScreen(navController)
        }
        composable("connect") {
            ConnectScreen(navController)
        }
        // The metaGroup route renders SubgroupsMetaGroupScreen with the id string from the path.
        composable(
            route = "metaGroup/{id}",
        ) { entry ->
            entry.arguments?.getString("id")?.let { SubgroupsMetaGroupScreen(navController, it) }
        }
        // The fully qualified name resolves to the same function as the import at the top; both
        // forms work.
        composable("homePlaceSetup") {
            com.telnetec.android.ui.screens.profile.HomePlaceSetupScreen(navController)
        }
        composable("purchaseQr") {
            com.telnetec.android.ui.screens.purchase.PurchaseQrScreen(navController)
        }
        composable("purchaseScan") {
            com.telnetec.android.ui.screens.purchase.PurchaseScanScreen(navController)
        }
        composable("hostInvites") {
            com.telnetec.android.ui.screens.profile.HostInvitesScreen(navController)
        }

        // ── How Telnetec Works ──
        composable("how") {
            com.telnetec.android.ui.screens.how.HowGuideScreen(navController)
        }
        // Like the other path routes, inviteUser/{id} renders nothing if the id is missing from
        // the arguments.
        composable(
            route = "inviteUser/{id}",
        ) { entry ->
            entry.arguments?.getString("id")?.let { InviteUserScreen(navController, it) }
        }
        composable(
            route = "groupChat/{id}",
        ) { entry ->
            entry.arguments?.getString("id")?.let { GroupChatScreen(navController, it) }
        }

        // ── Messaging ──
        composable("conversations") {
            ConversationsListScreen(navController)
        }
        // All three query arguments are optional, and each is turned to null when blank, so the
        // screen can tell which ones were given. For example, "conversation?peerUserId=u7" passes
        // conversationId null, peerUserId "u7" and productId null. A plain "conversation" also
        // matches, with all three null.
        composable(
            route = "conversation?conversationId={conversationId}&peerUserId={peerUserId}&productId={productId}",
            arguments = listOf(
                navArgument("conversationId") { type = NavType.StringType; defaultValue = "" },
                navArgument("peerUserId") { type = NavType.StringType; defaultValue = "" },
                navArgument("productId") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { entry ->
            ConversationDetailScreen(
                navController = navController,
                conversationId = entry.arguments?.getString("conversationId")?.takeIf { it.isNotBlank() },
                peerUserId = entry.arguments?.getString("peerUserId")?.takeIf { it.isNotBlank() },
                productId = entry.arguments?.getString("productId")?.takeIf { it.isNotBlank() },
            )
        }
        // Takes no argument, unlike the conversation route, which receives its identifiers through
        // query parameters.
        composable("newConversation") {
            NewConversationScreen(navController)
        }

        // ── Profile ──
        composable("editProfile") {
            // The profile routes below take no arguments, so these screens must load their own
            // data.
            EditProfileScreen(navController)
        }
        composable("changePassword") {
            ChangePasswordScreen(navController)
        }
        composable("honeyDropHistory") {
            HoneyDropHistoryScreen(navController)
        }
        composable("myClaims") {
            MyClaimsScreen(navController)
        }
        // The last route in the graph; any route added after it follows the same composable
        // pattern.
        composable("notifications") {
            NotificationsScreen(navController)
        }
    }
}
