package com.telnetec.android.data.remote

import kotlin.collections.ArrayDeque

/**
 * One identity slot: the token, plus the user and profile identities known
 * to belong to it — `null` while no token is held.
 * The token may be cleared by [close], or by [closeIf] when the slot still
 * holds the token it names. Every read and write happens under the gate lock.
 */
class SessionGate(private val store: TokenStore) {

    /**
     * Guards the store, turn, rejected, whenEnded and the step queue together.
     */
    private val lock = Any()

    /** Bumped by every open and end; a ticket must still match it to open. */
    private var turn = 0L

    /** Tokens refused by [closeIf]; [open] never binds one of them again. */
    private val rejected = HashSet<String>()

    /** [onEnded] handlers, run each time the slot is emptied. */
    private val whenEnded = mutableListOf<() -> Unit>()

    /** Set while a step runs; changes requested meanwhile wait in [afterStep]. */
    private var inStep = false
    private val afterStep = ArrayDeque<() -> Unit>()

    /**
     * The token the slot currently holds, or `null` when signed out.
     */
    fun current(): String? = synchronized(lock) { store.authToken }

    /**
     * The user known for the current token, or `null` when signed out or unknown.
     */
    fun knownUser(): String? = synchronized(lock) {
        store.knownUser?.takeIf { store.authToken != null }
    }

    fun rememberUser(user: String) {
        synchronized(lock) {
            // Only remembered while a token is held
            if (store.authToken != null) {
                store.knownUser = user
            }
        }
    }

    /**
     * The profile known for the current token, or `null` when signed out or unknown.
     * The id is stored as it is handed in.
     */
    fun knownProfile(): String? = synchronized(lock) {
        store.knownProfile?.takeIf { store.authToken != null }
    }

    fun rememberProfile(profile: String) {
        synchronized(lock) {
            // Only remembered while a token is held
            if (store.authToken != null) {
                store.knownProfile = profile
            }
        }
    }

    /**
     * Registers [block] to run each time the session ends, inside the step
     * that ends it — a [close] or a [closeIf].
     */
    fun onEnded(block: () -> Unit) = synchronized(lock) {
        whenEnded += block
    }

    /**
     * A snapshot of the gate to be opened only if it hasn't moved since.
     * [open] against an older one is a no-op
     */
    fun ticket(): Ticket = synchronized(lock) { Ticket(turn) }

    /**
     * Binds [token], forgetting the known user and profile, and runs [publish]
     * inside the same step.
     *
     * Returns `false`, binding nothing, while a step is running, when the slot
     * has moved past [ticket], or when [token] was refused before.
     */
    fun open(ticket: Ticket, token: String, publish: () -> Unit): Boolean {
        synchronized(lock) {
            // Refused inside a step, such as from publish or an onEnded handler, instead of being
            // queued. A ticket taken at turn 3 is stale once a close moves turn to 4.
            if (inStep || ticket.turn != turn || token in rejected) return false
            // Makes every other outstanding ticket stale.
            turn += 1
            store.authToken = token
            // A new token never inherits the previous token's user or profile.
            store.knownUser = null
            store.knownProfile = null
            step(publish)
        }
        return true
    }

    /**
     * Refuses [sentWith] for good, and empties the slot if it still holds it.
     */
    fun closeIf(sentWith: String) = change {
        // Recorded even when the slot holds another token, so a later open with this one fails.
        // The set only grows.
        rejected += sentWith
        if (store.authToken == sentWith) end()
    }

    /** Empties the slot. */
    fun close() = change { end() }

    /**
     * Runs [keep] as a step if the slot still holds [askedWith],
     * and reports whether it did.
     */
    fun ifCurrent(askedWith: String?, keep: () -> Unit): Boolean {
        synchronized(lock) {
            // A null askedWith matches a signed-out slot.
            if (store.authToken != askedWith) return false
            step(keep)
        }
        return true
    }

    /** Empties the slot, forgets every identity and runs the [onEnded] handlers.
     *  Called under the lock. */
    private fun end() {
        turn += 1
        store.authToken = null
        store.knownUser = null
        store.knownProfile = null
        // Handlers run under the lock and inside the step. A close or closeIf they call waits in
        // afterStep.
        whenEnded.forEach { it() }
    }

    /** Runs [change] under the lock, or queues it behind the step that is
     *  already running. */
    private fun change(change: () -> Unit) {
        synchronized(lock) {
            if (inStep) {
                // Runs once the running step finishes, in request order.
                afterStep += change
            } else {
                step(change)
            }
        }
    }

    /**
     * Runs [block] as one step, then the changes queued while it ran.
     * A reentrant call runs inside the step that is open already
     */
    private fun step(block: () -> Unit) {
        // A nested step runs at once and leaves the queue for the outer step to drain.
        if (inStep) return block()
        inStep = true
        try {
            block()
        } finally {
            try {
                // Changes queued by a queued change are drained in the same loop.
                while (true) afterStep.removeFirstOrNull()?.let { it() } ?: break
            } finally {
                // Leaves the step even when a queued change throws
                inStep = false
                // If a queued change throws, the changes still waiting are dropped.
                afterStep.clear()
            }
        }
    }

    /**
     * The gate's turn when this ticket was taken.
     */
    class Ticket internal constructor(internal val turn: Long)
}
