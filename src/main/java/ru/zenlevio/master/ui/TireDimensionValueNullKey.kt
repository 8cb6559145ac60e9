/*
 * Key function that ignores its item and always returns null.
 */
package ru.zenlevio.master.ui

object TireDimensionValueNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
