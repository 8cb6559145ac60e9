/*
 * A function object that ignores its argument and always returns null.
 */
package ru.zenlevio.master.ui

internal object CategoryNullLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
