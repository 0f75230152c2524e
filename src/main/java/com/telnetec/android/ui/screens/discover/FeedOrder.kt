package com.telnetec.android.ui.screens.discover

import java.time.Instant
import kotlin.math.ln
import kotlin.math.max
import kotlin.random.Random

/**
 * Recency-biased feed ordering. Weighted random sampling
 * (Efraimidis–Spirakis keys): order by `ln(u)/weight` with a seeded
 * uniform `u` and a recency weight `1/(1+ageDays/30)` — newer items
 * rise to the top but (almost) any item can surface. The seed is fixed
 * per process, so the order is stable within a run and reshuffled on
 * each launch.
 *
 * Optional locality bias: the items are partitioned near / far, each half
 * is recency-ordered under the same seed, then the halves are interleaved
 * on a duplicate-free slot schedule (a near slot when near items remain and
 * the share allows, else the next far item). Far items backfill once near
 * runs out. Pure: parameterized by [seed] and [now] for tests.
 */
object FeedOrder {
    /** Age in days at which an item's weight is halved. */
    const val HALF_WEIGHT_DAYS = 30.0

    /** Process-session seed: stable within a run, new per launch. */
    val sessionSeed: UInt = Random.nextInt().toUInt()

    /** Feed "now", frozen per session like [sessionSeed], so the same
     *  items order identically across loads. */
    val sessionNow: Instant = Instant.now()

    /** 32-bit FNV-1a hash of [text]. */
    fun hash32(text: String): UInt {
        var h = 0x811C9DC5u
        for (ch in text) {
            // This hashes UTF-16 code units, not UTF-8 bytes, so non-ASCII keys hash differently
            // from byte-based FNV-1a.
            h = h xor ch.code.toUInt()
            // UInt multiplication wraps modulo 2^32.
            h *= 0x01000193u
        }
        return h
    }

    /** Uniform in (0, 1) from seed ⊕ key — deterministic per item. */
    fun unitDraw(seed: UInt, key: String): Double {
        val h = hash32("$seed:$key")
        // The +0.5 keeps the draw strictly inside (0, 1), so ln never sees 0; h = 0 gives about
        // 1.16e-10.
        return (h.toDouble() + 0.5) / 4_294_967_296.0
    }

    /** Recency weight; items without a creation time count as a year old. */
    fun weight(createdAt: Instant?, now: Instant): Double {
        val ageDays = createdAt?.let {
            // Clamping to 0 caps weight at 1 for timestamps later than now.
            max(0.0, (now.toEpochMilli() - it.toEpochMilli()) / 86_400_000.0)
        } ?: 365.0
        // Ages 0, 30 and 365 days give weights 1, 0.5 and about 0.076.
        return 1.0 / (1.0 + ageDays / 30.0)
    }

    fun orderKey(
        seed: UInt,
        key: String,
        createdAt: Instant?,
        now: Instant,
    ): Double {
        // Dividing a negative log by a larger weight keeps newer items
        // nearer zero.
        return ln(unitDraw(seed, key)) / weight(createdAt, now)
    }

    /** Returns [items] ordered newest-biased but freshly mixed. */
    fun <T> ordered(
        items: List<T>,
        seed: UInt = sessionSeed,
        now: Instant = sessionNow,
        key: (T) -> String,
        createdAt: (T) -> Instant?,
    ): List<T> = items.map { Triple(it, key(it), orderKey(seed, key(it), createdAt(it), now)) }
        .sortedWith(
            compareByDescending<Triple<T, String, Double>> { it.third }
                .thenBy { it.second },
        )
        .map { it.first }

    /** Default share of near items in [mixed]. */
    const val NEARBY_SHARE = 0.75

    /**
     * Interleave near (`isNear`) and far items at a [share] near
     * ratio after [ordered]-ing each half. Slot rule per position i (after
     * i emitted): emit the next near item iff near items remain and
     * `near < share*(i+1)` OR no far remains; else emit the next far. At the
     * end `near ≈ share*total`, with far backfilling freely once near is
     * exhausted — far order is [ordered]'s newest-biased order regardless of
     * interleave position.
     */
    fun <T> mixed(
        items: List<T>,
        isNear: (T) -> Boolean,
        share: Double = NEARBY_SHARE,
        seed: UInt = sessionSeed,
        now: Instant = sessionNow,
        key: (T) -> String,
        createdAt: (T) -> Instant?,
    ): List<T> {
        val partition = items.partition(isNear)
        val near = ordered(partition.first, seed, now, key, createdAt)
        val far = ordered(partition.second, seed, now, key, createdAt)
        // The partition covers every item once, so out ends with items.size elements; empty input
        // gives an empty list.
        val out = ArrayList<T>(items.size)
        var n = 0
        var f = 0
        while (n < near.size || f < far.size) {
            // With share 0.75 this yields near, near, near, far, repeating. Share 0 puts all far
            // items first.
            val wantNear = n < share * (out.size + 1)
            if (n < near.size && (wantNear || f >= far.size)) {
                out.add(near[n++])
            } else {
                // Only reached while a far item remains, because the loop condition holds and near
                // cannot be taken.
                out.add(far[f++])
            }
        }
        return out
    }
}
