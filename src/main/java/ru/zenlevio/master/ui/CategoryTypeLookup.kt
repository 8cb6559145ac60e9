/*
 * Turns a list index into the content type that the given function computes for that item.
 */
package ru.zenlevio.master.ui

internal class CategoryTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
