/*
 * Wraps a prior comparator and breaks its ties by text length, shortest first: at equal weight, a
 * 2-char word precedes a 4-char one.
 */
package com.yourname.flexime.engine

import com.yourname.flexime.engine.PinyinEngine.Cand

/** 词典加载时排序：前序比较相等时词长升序（短词优先）。 */
internal class PinyinEngineLoadDictLengthComparator(private val comparator: Comparator<Cand>) : Comparator<Cand> {
    override fun compare(a: Cand, b: Cand): Int {
        val cmp = comparator.compare(a, b)
        if (cmp != 0) return cmp
        return a.text.length.compareTo(b.text.length)
    }
}
