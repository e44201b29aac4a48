/*
 * Orders Map.Entry elements by their Int value, largest first.
 */
package com.cyvirel.aipindou.core

/** 按 Map.Entry 的值降序排列 */
class BeadEngineBackgroundMaskComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Map.Entry<*, Int>).value, (a as Map.Entry<*, Int>).value)
}
