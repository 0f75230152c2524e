package com.telnetec.android.ui.screens.forms

import android.content.Context

/**
 * Lets callers pass the address search around as an object.
 */
internal object OsmSearchAddresses {
    /** Suspend reference to [searchAddresses] used by the map picker. */
    suspend operator fun invoke(context: Context, query: String): AddressSearchOutcome =
        searchAddresses(context, query)
}
