/*
 * Maps an index to the content type computed for the item at that position in the list.
 */
package ru.zenlevio.master.ui

class TireListingContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any?{
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
