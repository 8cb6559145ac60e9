/*
 * Turns a per-item key function into one that looks the item up by index in items.
 */
package ru.zenlevio.master.ui

internal fun <T> itemsKeyAt(key: (T) -> Any, items: List<T>): (Int) -> Any? =
    { index -> key(items[index]) }
