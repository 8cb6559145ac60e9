/*
 * Function object that ignores its argument and always returns null.
 */
package ru.zenlevio.master.ui

private object BoardRequestsItemsDefault1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
