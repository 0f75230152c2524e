package com.telnetec.android.data

/** Keeps pending home place prompts in memory only. */
class InMemoryHomePlacePromptStore(
    override var pendingHomePlaceUserIds: List<String> = emptyList(),
) : HomePlacePromptStore
