/*
 * Key function for the second list; it ignores its item and always returns null.
 */
package ru.zenlevio.master.ui

object TireSearchSecondNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
