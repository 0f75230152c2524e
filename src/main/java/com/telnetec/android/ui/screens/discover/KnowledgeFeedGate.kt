package com.telnetec.android.ui.screens.discover

/**
 * What the feed shows where the knowledge cards would go: cards when they're ready, or an
 * explicit state so an asynchronous load never reads as emptiness — derived
 * by [knowledgeFeedGate] from the card-type selection and the load state.
 */
enum class KnowledgeFeedGate { SHOW, LOADING, ERROR }
