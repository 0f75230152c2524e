/*
 * Holds a controller and a product; each invocation passes the product's id to the openProduct
 * extension on that controller.
 */
package com.telnetec.android.ui.screens.community

import androidx.navigation.NavController
import com.telnetec.android.data.model.APIProduct
import com.telnetec.android.ui.navigation.openProduct

internal class OpenProductAction(private val navController: NavController, private val product: APIProduct) : () -> Unit { override fun invoke() = navController.openProduct(product.id) }
