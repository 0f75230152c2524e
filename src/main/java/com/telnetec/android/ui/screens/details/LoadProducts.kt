package com.telnetec.android.ui.screens.details

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIProduct

/**
 * Fetch the products available at the location as raw API models.
 */
internal suspend fun loadProducts(locationId: String): Result<List<APIProduct>> =
    runCatching { ServiceLocator.productService.fetchProductsAtLocation(locationId) }
