/*
 * Adapts a per-item key function to an index-based lookup over a fixed list.
 */
package ru.zenlevio.master.ui

/** Возвращает ключ для элемента по индексу. */
private class ItemKeyAt<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
