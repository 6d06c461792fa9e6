/*
 * Orders Cand values by weight, highest first, by comparing b to a; other types fail the cast.
 */
package com.yourname.flexime.engine

import com.yourname.flexime.engine.PinyinEngine.Cand

/** 构建 T9 索引：按权重降序排列。 */
internal class PinyinEngineBuildT9IndexWeightComparator : Comparator<Cand> {
    override fun compare(a: Cand, b: Cand): Int { return b.weight.compareTo(a.weight) }
}
