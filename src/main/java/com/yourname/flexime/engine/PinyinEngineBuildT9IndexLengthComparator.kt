/*
 * Refines a given comparator: when it ties, shorter Cand text sorts first, so 你 (length 1)
 * precedes 你好 (length 2).
 */
package com.yourname.flexime.engine

import com.yourname.flexime.engine.PinyinEngine.Cand

/** 构建 T9 索引：前序比较相等时按词长升序排列。 */
internal class PinyinEngineBuildT9IndexLengthComparator(private val comparator: Comparator<Cand>) : Comparator<Cand> {
    override fun compare(a: Cand, b: Cand): Int {
        val cmp = comparator.compare(a, b)
        if (cmp != 0) return cmp
        return a.text.length.compareTo(b.text.length)
    }
}
