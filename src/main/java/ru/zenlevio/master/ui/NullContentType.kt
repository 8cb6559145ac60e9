/*
 * A shared function object that maps every item to null, used as a default content type.
 */
package ru.zenlevio.master.ui

/** Тип содержимого элемента списка по умолчанию — null. */
private object NullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
