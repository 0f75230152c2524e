package com.telnetec.android.ui.screens.community

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.telnetec.android.data.model.APIProduct
import com.telnetec.android.ui.screens.discover.FeedProductCard

/**
 * One marketplace offer. The remembered click action is rebuilt only when the controller or
 * product changes.
 */
@Composable internal fun ProductItem(product: APIProduct, navController: NavController) { val onClick = remember(navController, product) { OpenProductAction(navController, product) }; FeedProductCard(product, true, onClick) }
