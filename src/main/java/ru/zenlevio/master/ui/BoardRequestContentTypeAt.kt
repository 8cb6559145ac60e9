/*
 * Maps an index to the contentType result for that list item; out-of-range indices throw.
 */
package ru.zenlevio.master.ui

private class BoardRequestContentTypeAt(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType.invoke(items[index])
}
