package com.telnetec.android.ui.screens.create

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIProduct

/**
 * Exceptions from the fetch come back as a failed Result, not thrown.
 */
private suspend fun loadProducts(): Result<List<APIProduct>> = runCatching {
    ServiceLocator.productService.fetchProducts(true)
}
