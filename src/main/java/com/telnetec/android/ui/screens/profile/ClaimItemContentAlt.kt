package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.telnetec.android.data.model.APIClaim
import com.telnetec.android.ui.navigation.openProduct

internal class ClaimItemContentAlt(
    private val items: List<APIClaim>,
    private val navController: NavController,
    private val roleDelegate: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val claim = items[index]
        // Reading the state here recomposes this row when the role changes.
        val role = roleDelegate.value

        // The lambda is kept until claim or navController changes; taps do nothing without a
        // productId.
        val onClick: () -> Unit = remember(claim, navController) {
            { claim.productId?.let { navController.openProduct(it) } }
        }
        ClaimRow(claim, role, onClick)
    }
}
