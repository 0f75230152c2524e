package com.telnetec.android.data.remote

/**
 * OkHttp request tag: the bearer a single request is sent with instead of the live session
 * token (see [ApiClient.getSingleAs]).
 */
internal class RequestBearer(val token: String)
