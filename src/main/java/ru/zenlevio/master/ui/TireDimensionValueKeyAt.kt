/*
 * Maps a list index to the key computed for that item; out-of-range indexes throw.
 */
package ru.zenlevio.master.ui

class TireDimensionValueKeyAt(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any?{
    override fun invoke(index: Int): Any? =
        key(items[index])
}
