/*
 * Returns null for any argument, so every item gets the same null value.
 */
package ru.zenlevio.master.ui

// Default contentType factory for the products list: every item gets a null content type.
object MyProductsNullContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
