/*
 * Adapts a per-item content-type function to an index lookup; unlike ItemKeyAt, T and the result
 * may be null.
 */
package ru.zenlevio.master.ui

/** Возвращает тип содержимого для элемента по индексу. */
private class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
