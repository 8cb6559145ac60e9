/*
 * Maps an index to the key function's result for that item; out-of-range indices throw.
 */
package ru.zenlevio.master.ui

private class BoardRequestKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
