/*
 * Turns a list index into the key that the given function computes for that item.
 */
package ru.zenlevio.master.ui

internal class CategoryKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
