/*
 * Adapts a per-item content type function into an index-based one over items.
 */
package ru.zenlevio.master.ui

class MyProductsContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
