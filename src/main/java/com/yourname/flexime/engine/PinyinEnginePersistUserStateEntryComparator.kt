/*
 * Sorts map entries by their Int value, largest first; values 2, 7, 4 give 7, 4, 2.
 */
package com.yourname.flexime.engine

/** persistUserState: 按条目的值降序排列。 */
internal class PinyinEnginePersistUserStateEntryComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int { return ((b as Map.Entry<*, Int>).value).compareTo((a as Map.Entry<*, Int>).value) }
}
