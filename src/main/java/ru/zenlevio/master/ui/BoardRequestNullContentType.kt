/*
 * Default content type of the board request list: ignores its argument and always returns null.
 */
package ru.zenlevio.master.ui

private object BoardRequestNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
