package com.telnetec.android.ui.screens.discover

/** Load state of the knowledge payload. */
enum class KnowledgeLoad {
    /** Not requested. */
    IDLE,

    /** Requested and in flight. */
    LOADING,

    /** Loaded. */
    LOADED,

    /** The request failed. */
    FAILED,
}
