/*
 * Gives a descending weight order for Cand, reading b before a so larger weights sort first.
 */
package com.yourname.flexime.engine

import com.yourname.flexime.engine.PinyinEngine.Cand

/** learn: 按权重降序排列。 */
internal class PinyinEngineLearnWeightComparator : Comparator<Cand> {
    override fun compare(a: Cand, b: Cand): Int { return b.weight.compareTo(a.weight) }
}
