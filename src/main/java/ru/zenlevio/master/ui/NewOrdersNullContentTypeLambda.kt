/*
 * Ignores its argument and returns null, giving every order item one shared value.
 */
package ru.zenlevio.master.ui

// Default contentType factory for the orders list: every item gets a null content type.
object NewOrdersNullContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
