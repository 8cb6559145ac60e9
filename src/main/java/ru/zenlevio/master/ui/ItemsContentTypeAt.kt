/*
 * An index-based content type: it looks up items[index] and applies contentType to it.
 */
package ru.zenlevio.master.ui

internal fun <T> itemsContentTypeAt(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index -> contentType(items[index]) }
