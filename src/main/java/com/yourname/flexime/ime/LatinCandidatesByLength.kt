/*
 * Orders strings by length alone, shortest first.
 */
package com.yourname.flexime.ime

import kotlin.comparisons.compareValues

class LatinCandidatesByLength : Comparator<String> {
    /**
     * Equal lengths give zero, so a stable sort keeps their input order.
     */
    override fun compare(a: String, b: String): Int = compareValues(a.length, b.length)
}
