/*
 * Renders one claim row in a lazy list, handing ClaimRow the role read from the shared state and a
 * click handler that opens the claim's product.
 */
package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.telnetec.android.data.model.APIClaim
import com.telnetec.android.ui.navigation.openProduct

/** Row content for one claim; tapping it opens the claim's product, if it has one. */
@Composable
internal fun LazyItemScope.ClaimItemContent(
    claim: APIClaim,
    navController: NavController,
    roleDelegate: MutableState<String?>,
) {
        val role = roleDelegate.value

        // Keyed on claim and navController, so the handler is rebuilt only when either changes; a
        // claim with a null productId makes the tap do nothing.
        val onClick: () -> Unit = remember(claim, navController) {
            { claim.productId?.let { navController.openProduct(it) } }
        }
        ClaimRow(claim, role, onClick)
}
