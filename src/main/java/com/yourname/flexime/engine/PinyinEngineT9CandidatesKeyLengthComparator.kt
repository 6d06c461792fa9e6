/*
 * Sorts map entries by the length of their String key, longest first, so a 3-char key precedes a
 * 2-char one.
 */
package com.yourname.flexime.engine

/** t9Candidates: 按 key 长度降序排列（长 key 优先）。 */
internal class PinyinEngineT9CandidatesKeyLengthComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int { return ((b as Map.Entry<*, *>).key as String).length.compareTo(((a as Map.Entry<*, *>).key as String).length) }
}
