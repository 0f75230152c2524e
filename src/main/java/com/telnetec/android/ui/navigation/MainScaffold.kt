/*
 * Builds the signed-in app frame around one NavController. The tab bar reads the current
 * back-stack entry to highlight a tab and navigates with the save-and-restore tab pattern. Two
 * badge counts and the current user are collected from ServiceLocator's shared state. Tab labels
 * are sized together by overriding the font scale inside the bar only, and a keyed effect sends a
 * newly seen user to home-place setup when AuthService says so.
 */
package com.telnetec.android.ui.navigation

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.ui.screens.profile.ProvisionalAccountBar
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecBadgeRed
import com.telnetec.android.ui.theme.TelneTecPrimary

/** The five tabs of the bottom bar, in order. */
private val tabs = listOf(
    TabItem(Routes.MAP, R.string.tab_map, Icons.Outlined.Map, Icons.Filled.Map),
    TabItem(Routes.DISCOVER, R.string.tab_discover, Icons.Outlined.Explore, Icons.Filled.Explore),
    TabItem(Routes.CREATE, R.string.tab_create, Icons.Outlined.AddCircleOutline, Icons.Filled.AddCircle, R.drawable.telnetec_create),
    TabItem(Routes.COMMUNITY, R.string.tab_community, Icons.Outlined.Groups, Icons.Filled.Groups),
    TabItem(Routes.PROFILE, R.string.tab_profile, Icons.Outlined.Person, Icons.Filled.Person),
)

/**
 * The app's frame: the provisional-account bar on top, [AppNavHost] (start destination "map")
 * and the tab bar with the community and notification badges. Asks for the home place once a
 * signed-in user is flagged for it.
 */
@Composable
fun MainScaffold() {
    // Created here and handed to AppNavHost below, so the tab bar and the home-place effect drive
    // the same back stack.
    val navController = rememberNavController()
    val appState = ServiceLocator.appState
    val authService = ServiceLocator.authService
    val communityBadge by appState.communityBadgeCount.collectAsState()
    val notificationBadge by appState.notificationUnreadCount.collectAsState()
    val user by authService.currentUser.collectAsState()
    val backStack by navController.currentBackStackEntryAsState()
    // Null until the first destination is on the back stack, so at that moment no tab is selected.
    val currentRoute = backStack?.destination?.route

    Scaffold(
        containerColor = TelneTecBackground,
        topBar = { ProvisionalAccountBar() },
        bottomBar = {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // The labels are resolved once here, so the same strings drive the font-scale
                // choice and the texts drawn below.
                val labels = tabs.map { stringResource(it.labelRes) }
                // Picks one font scale from the labels and the bar's maxWidth; it applies to every
                // tab label alike.
                val fontScale = rememberTabLabelFontScale(labels, maxWidth)
                val density = LocalDensity.current
                // Replaces only the font scale and keeps the screen density, so dp sizes of icons
                // and the bar stay the same while sp text follows the chosen scale. Screens
                // outside the bar keep the system scale.
                CompositionLocalProvider(LocalDensity provides Density(density.density, fontScale)) {
                    NavigationBar(containerColor = TelneTecBackground) {
                        // A tab is selected only when the current route equals its route exactly,
                        // so while a screen outside the five tabs is on top, no tab is
                        // highlighted.
                        tabs.forEachIndexed { index, tab ->
                            val selected = currentRoute == tab.route
                            // Community shows the community count and Profile the unread
                            // notification count. Other tabs pass 0, and a count of 0 or less
                            // draws no badge.
                            val badge = when (tab.route) {
                                Routes.COMMUNITY -> communityBadge
                                Routes.PROFILE -> notificationBadge
                                else -> 0
                            }
                            NavigationBarItem(
                                selected = selected,
                                onClick = {
                                    navController.navigate(tab.route) {
                                        // Popping to the start destination with saveState keeps
                                        // the back stack from growing with every tab switch. It
                                        // also saves the tab being left, so restoreState can bring
                                        // back its screens when the user returns.
                                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                        // Re-tapping the current tab doesn't push a second copy of
                                        // it.
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                },
                                icon = {
                                    BadgedBox(badge = {
                                        if (badge > 0) Badge(containerColor = TelneTecBadgeRed) { Text("$badge") }
                                    }) {
                                        val iconRes = tab.iconRes
                                        // The create tab shows its drawable whether selected or
                                        // not; the other tabs switch between outlined and filled
                                        // icons.
                                        if (iconRes != null) {
                                            Icon(painterResource(iconRes), contentDescription = null)
                                        } else {
                                            Icon(if (selected) tab.selectedIcon else tab.icon, contentDescription = null)
                                        }
                                    }
                                },
                                label = { Text(labels[index], maxLines = 1, style = MaterialTheme.typography.labelSmall) },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = TelneTecPrimary,
                                    selectedTextColor = TelneTecPrimary,
                                    indicatorColor = Color.Transparent,
                                    unselectedIconColor = Color.White.copy(alpha = 0.6f),
                                    unselectedTextColor = Color.White.copy(alpha = 0.6f),
                                ),
                            )
                        }
                    }
                }
            }
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Sits inside the column that carries the Scaffold padding, so screens stay between
            // the account bar and the tab bar.
            AppNavHost(navController = navController)
            // After AppNavHost, so the graph is set before the prompt navigates.
            LaunchedEffect(user?.id) {
                // Runs on first composition and again whenever the user id changes. A null user
                // never navigates, and launchSingleTop keeps a repeated trigger from stacking a
                // second setup screen.
                if (user != null && authService.shouldAskForHomePlace()) {
                    navController.navigate(Routes.HOME_PLACE_SETUP) { launchSingleTop = true }
                }
            }
        }
    }
}
