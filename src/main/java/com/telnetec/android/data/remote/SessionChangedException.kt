package com.telnetec.android.data.remote

import java.io.IOException

/**
 * Thrown when the session a request was made in has ended.
 */
class SessionChangedException : IOException("The session this request was made in has ended")
