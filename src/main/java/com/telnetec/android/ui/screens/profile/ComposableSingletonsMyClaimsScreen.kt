/*
 * Holds ready-made composable lambdas for the claims screen: a white back-arrow icon and two
 * section headers. The headers take a LazyItemScope receiver, so they are meant as lazy-list item
 * content. Because each lambda is a property of an object, it is created once and callers pass the
 * same instance on every recomposition.
 */
package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telnetec.android.R

internal object ComposableSingletonsMyClaimsScreen {
  internal val backIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource(R.string.back),
      tint = Color.White,
    )
  }

  internal val claimsHistoryHeader: @Composable LazyItemScope.() -> Unit = @Composable {
    // The 8 dp spacer adds a gap above the history header, which the open-claims header does not
    // get.
    Spacer(modifier = Modifier.height(8.dp))
    ClaimsSectionHeader(title = stringResource(R.string.my_claims_history))
  }

  internal val openClaimsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
    ClaimsSectionHeader(title = stringResource(R.string.my_claims_open))
  }
}
