/*
 * Maps a list index to the content type computed for the item at that index.
 */
package ru.zenlevio.master.ui

class TireDimensionValueContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any?{
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
