package com.telnetec.android.ui.screens.create

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telnetec.android.data.model.APIEvent
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.APIPost
import com.telnetec.android.data.model.APIProduct

/**
 * Forwards every argument unchanged to loadContent, so this path updates the same list, loading,
 * held and error states as any other caller.
 */
private suspend fun observerLoadContent(
    isAuthenticated: Boolean,
    myLocations: MutableState<List<APILocation>>,
    myEvents: MutableState<List<APIEvent>>,
    myProducts: MutableState<List<APIProduct>>,
    myPosts: MutableState<List<APIPost>>,
    isLoading: MutableState<Boolean>,
    context: Context,
    contentHeld: MutableState<Boolean>,
    loadError: MutableState<String>
) {
    loadContent(isAuthenticated, myLocations, myEvents, myProducts, myPosts, isLoading, context, contentHeld, loadError)
}
