/*
 * Zero-argument callable that, when invoked, navigates the held NavController to the "marketplace"
 * route.
 */
package com.telnetec.android.ui.screens.community

import androidx.navigation.NavController

internal class NavigateToMarketplaceAction(
    private val navController: NavController
) : () -> Unit {
    override fun invoke(): Unit {
        navController.navigate("marketplace")
    }
}
