/*
 * Turns a per-order key function into a lookup by list index.
 */
package ru.zenlevio.master.ui

class NewOrdersKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
