package com.telnetec.android.data.remote

/** Point that `GET /locations?q=` ranks its hits around. */
data class SearchCentre(val latitude: Double, val longitude: Double)
