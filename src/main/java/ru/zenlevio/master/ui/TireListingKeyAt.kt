/*
 * Maps an index to the key function's result for the item at that index.
 */
package ru.zenlevio.master.ui

class TireListingKeyAt(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any?{
    override fun invoke(index: Int): Any? =
        key(items[index])
}
