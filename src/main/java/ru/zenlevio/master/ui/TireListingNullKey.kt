/*
 * Key function for the listing results; it ignores its item and always returns null.
 */
package ru.zenlevio.master.ui

object TireListingNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
