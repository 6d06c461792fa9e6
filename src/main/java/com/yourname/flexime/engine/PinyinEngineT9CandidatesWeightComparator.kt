/*
 * Orders Cand values by descending weight, comparing b to a so the heaviest candidate sorts first.
 */
package com.yourname.flexime.engine

import com.yourname.flexime.engine.PinyinEngine.Cand

/** t9Candidates: 按权重降序排列。 */
internal class PinyinEngineT9CandidatesWeightComparator : Comparator<Cand> {
    override fun compare(a: Cand, b: Cand): Int { return b.weight.compareTo(a.weight) }
}
