/*
 * Ignores its argument and returns null, giving every order item one shared value.
 */
package ru.zenlevio.master.ui

// Default contentType factory for the orders list: every item gets a null content type.
object NewOrdersNullKeyLambda : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
