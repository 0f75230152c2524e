/*
 * Fetches the app settings with one GET to /settings, read as APIAppSettings through a Gson type
 * token.
 */
package com.telnetec.android.data.remote

import com.telnetec.android.data.model.APIAppSettings
import com.google.gson.reflect.TypeToken

class SettingsAPIService(private val api: ApiClient) {
    suspend fun fetchSettings(): APIAppSettings =
        api.single("GET", "/settings", body = null, dataType = object : TypeToken<APIAppSettings>() {}.type)
}
