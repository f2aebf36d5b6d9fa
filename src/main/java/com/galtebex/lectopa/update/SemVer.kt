package com.galtebex.lectopa.update

/** Minimal numeric SemVer compare (MAJOR.MINOR.PATCH[-prerelease]); non-numeric parts count as 0. */
object SemVer {
    /** negative if a<b, 0 equal, positive if a>b */
    fun compare(a: String, b: String): Int {
        val (ca, pa) = split(a); val (cb, pb) = split(b)
        for (i in 0 until maxOf(ca.size, cb.size)) {
            // Missing parts count as 0, so "1.2" equals "1.2.0".
            val ai = ca.getOrElse(i) { 0 }; val bi = cb.getOrElse(i) { 0 }
            if (ai != bi) return ai.compareTo(bi)
        }
        // numeric equal → release (no prerelease) > prerelease
        if (pa == null && pb == null) return 0
        if (pa == null) return 1
        if (pb == null) return -1
        // Prereleases compare as plain strings, so "rc.10" sorts before "rc.2".
        return pa.compareTo(pb)
    }
    private fun split(v: String): Pair<List<Int>, String?> {
        val main = v.trim().split("-", limit = 2)
        // A part that isn't a number becomes 0, so "1.x.3" compares as 1.0.3.
        val nums = main[0].split(".").map { it.toIntOrNull() ?: 0 }
        return nums to main.getOrNull(1)
    }
}
