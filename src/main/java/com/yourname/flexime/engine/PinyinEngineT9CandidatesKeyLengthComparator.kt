/*
 * Sorts map entries by the length of their String key, longest first, so a 3-char key precedes a
 * 2-char one.
 */
package com.yourname.flexime.engine

/** t9Candidates: 按 key 长度降序排列（长 key 优先）。 */
internal class PinyinEngineT9CandidatesKeyLengthComparator : Comparator<Map.Entry<String, *>> {
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int { return b.key.length.compareTo(a.key.length) }
}
