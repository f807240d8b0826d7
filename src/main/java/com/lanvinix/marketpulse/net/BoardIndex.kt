/*
 * Builds three lookup tables once from the symbol list, then answers exact lookups, "did you mean"
 * suggestions and ranked autocomplete from them. `all` keeps insertion order and drives both the
 * suggestion scan and search. Suggestions come first from a unique company match, then from
 * dropping the query's first or last char, then from a one-edit scan.
 */
package com.lanvinix.marketpulse.net

import kotlin.math.abs

/**
 * In-memory symbol index + fuzzy "did you mean" matcher.
 */
class BoardIndex(symbols: List<BoardSymbol>) {
    private val byKey = HashMap<String, BoardSymbol>()
    private val all = ArrayList<Pair<String, BoardSymbol>>()
    private val byCompany = HashMap<String, BoardSymbol?>() // companyKey → single candidate (null if ambiguous)

    val size: Int get() = byKey.size

    init {
        for (r in symbols) {
            val k = symKey(r.name)
            // Empty keys are skipped, and on a duplicate key the first row wins, so later rows
            // with that key are never indexed.
            if (k.isEmpty() || byKey.containsKey(k)) continue
            byKey[k] = r
            all.add(k to r)
            val ck = companyKey(r.fullName)
            // Company keys under 4 chars are not indexed; a second row with the same company key
            // sets the entry to null, and it stays null after that.
            if (ck.length >= 4) byCompany[ck] = if (byCompany.containsKey(ck)) null else r
        }
    }

    fun exact(symbol: String): BoardSymbol? = byKey[symKey(symbol)]

    fun suggest(symbol: String, company: String, limit: Int = 3): List<BoardSymbol> {
        val out = LinkedHashMap<String, BoardSymbol>()
        val qk = symKey(symbol)
        // A null (ambiguous) or missing company entry adds nothing; keying `out` by name collapses
        // repeats while keeping first-added order.
        byCompany[companyKey(company)]?.let { out[it.name] = it }
        if (qk.length >= 3) {
            // +1 extra char / missing char style near-misses.
            byKey[qk.substring(1)]?.let { out[it.name] = it }
            byKey[qk.substring(0, qk.length - 1)]?.let { out[it.name] = it }
            if (out.size < limit) {
                for ((k, r) in all) {
                    if (out.size >= limit) break
                    // Skips the exact key itself and stops as soon as `out` reaches `limit`.
                    if (k != qk && within1(k, qk)) out[r.name] = r
                }
            }
        }
        return out.values.take(limit)
    }

    /** Autocomplete search over symbol + company. */
    fun search(q: String, limit: Int = 6): List<BoardSymbol> {
        val nq = symKey(q)
        if (nq.isEmpty()) return emptyList()
        return all.mapNotNull { (k, r) ->
            val ck = symKey(r.fullName)
            // Lower rank sorts first and ties go to the shorter name, e.g. query "AB" puts symbol
            // "AB" (0) before "ABC" (1).
            val rank = when {
                k == nq -> 0
                k.startsWith(nq) -> 1
                ck.startsWith(nq) -> 2
                k.contains(nq) -> 3
                ck.contains(nq) -> 4
                else -> -1
            }
            if (rank < 0) null else rank to r
        }.sortedWith(compareBy({ it.first }, { it.second.name.length }))
            .take(limit).map { it.second }
    }

    /** True when `a` and `b` differ by at most one edit. */
    private fun within1(a: String, b: String): Boolean {
        // Example: a="ABCD", b="ABD" mismatch at C/D, diff=1, `a` is longer so only i advances, D
        // matches and the result is true.
        if (abs(a.length - b.length) > 1) return false
        var i = 0; var j = 0; var diff = 0
        while (i < a.length && j < b.length) {
            if (a[i] != b[j]) {
                diff++; if (diff > 1) return false
                // Longer `a`: skip its extra char without advancing `b`.
                if (a.length > b.length) { i++; continue }
                if (b.length <= a.length) i++
                j++
            } else { i++; j++ }
        }
        // Because lengths differ by at most one, at most one unmatched tail char remains, and it
        // counts as one edit.
        if (i < a.length || j < b.length) diff++
        return diff <= 1
    }
}
