/*
 * Zero-argument callable that, when invoked, navigates the held NavController to the "connect"
 * route.
 */
package com.telnetec.android.ui.screens.community

import androidx.navigation.NavController

internal class NavigateToConnectAction(
    private val navController: NavController
) : () -> Unit {
    override fun invoke(): Unit {
        navController.navigate("connect")
    }
}
