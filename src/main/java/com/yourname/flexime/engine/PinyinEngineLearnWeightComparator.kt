/*
 * Gives a descending weight order for Cand, reading b before a so larger weights sort first.
 */
package com.yourname.flexime.engine

import com.yourname.flexime.engine.PinyinEngine.Cand

/** learn: 按权重降序排列。 */
internal class PinyinEngineLearnWeightComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int { return (b as Cand).weight.compareTo((a as Cand).weight) }
}
