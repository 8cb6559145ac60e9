/*
 * Turns a per-order content type function into a lookup by list index.
 */
package ru.zenlevio.master.ui

class NewOrdersContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
