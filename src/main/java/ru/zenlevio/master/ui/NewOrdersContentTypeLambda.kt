/*
 * Turns a per-order content type function into a lookup by list index.
 */
package ru.zenlevio.master.ui

class NewOrdersContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
