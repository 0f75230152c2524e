package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.telnetec.android.data.model.APIProduct
import com.telnetec.android.ui.screens.discover.FeedProductCard

/**
 * Every item must be an APIProduct, or the cast throws. The remembered click action is rebuilt
 * only when the controller or product changes.
 */
class ProductItem(private val items: List<Any?>, private val navController: NavController) { @Composable operator fun invoke(scope: LazyItemScope, index: Int) { val product = items[index] as APIProduct; val onClick = remember(navController, product) { OpenProductAction(navController, product) }; FeedProductCard(product, true, onClick) } }
