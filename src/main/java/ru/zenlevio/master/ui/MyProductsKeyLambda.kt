/*
 * Adapts a per-item key function into an index-based one over items.
 */
package ru.zenlevio.master.ui

class MyProductsKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
