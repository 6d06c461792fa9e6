/*
 * Sorts Cand values by weight from high to low; non-Cand input fails at the cast.
 */
package com.yourname.flexime.engine

import com.yourname.flexime.engine.PinyinEngine.Cand

/** persistUserState: 按权重降序排列。 */
internal class PinyinEnginePersistUserStateWeightComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int { return (b as Cand).weight.compareTo((a as Cand).weight) }
}
