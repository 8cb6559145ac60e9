/*
 * Turns a per-order key function into a lookup by list index.
 */
package ru.zenlevio.master.ui

class NewOrdersKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
