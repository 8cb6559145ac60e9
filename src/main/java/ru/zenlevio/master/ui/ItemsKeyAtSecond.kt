/*
 * The same adapter as itemsKeyAt: an index goes in and the key of items[index] comes out.
 */
package ru.zenlevio.master.ui

internal fun <T> itemsKeyAtSecond(key: (T) -> Any, items: List<T>): (Int) -> Any? =
    { index -> key(items[index]) }
