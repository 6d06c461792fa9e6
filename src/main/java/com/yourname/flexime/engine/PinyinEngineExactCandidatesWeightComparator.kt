/*
 * Orders Cand values by descending weight, comparing b to a; any non-Cand element throws
 * ClassCastException.
 */
package com.yourname.flexime.engine

import com.yourname.flexime.engine.PinyinEngine.Cand

/** exactCandidates: 按权重降序排列。 */
internal class PinyinEngineExactCandidatesWeightComparator : Comparator<Cand> {
    override fun compare(a: Cand, b: Cand): Int { return b.weight.compareTo(a.weight) }
}
