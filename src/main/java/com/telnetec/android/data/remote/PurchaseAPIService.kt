/*
 * Covers the purchase QR flow over the shared ApiClient. One call fetches a token from
 * /purchases/qr. The other posts a scanned token, with an optional location, to /purchases/scan
 * and decodes the result; it is the only call here that passes an extra true flag to the client.
 */
package com.telnetec.android.data.remote

import com.telnetec.android.data.model.PurchaseQrToken
import com.telnetec.android.data.model.PurchaseScanRequest
import com.telnetec.android.data.model.PurchaseScanResult
import com.google.gson.reflect.TypeToken

class PurchaseAPIService(private val api: ApiClient) {

    /** Fetch the purchase QR token. */
    suspend fun fetchQrToken(): PurchaseQrToken =
        api.single("GET", "/purchases/qr", null, object : TypeToken<PurchaseQrToken>() {}.type)

    /**
     * Confirm a scanned purchase token, sent with the foreign credential.
     */
    suspend fun scan(token: String, locationId: String?): PurchaseScanResult =
        api.single(
            "POST", "/purchases/scan",
            PurchaseScanRequest(token, locationId),
            object : TypeToken<PurchaseScanResult>() {}.type,
            true,
        )
}
