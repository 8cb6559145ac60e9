/*
 * Identical to itemsContentTypeAt; an index outside items makes the list lookup throw.
 */
package ru.zenlevio.master.ui

internal fun <T> itemsContentTypeAtSecond(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index -> contentType(items[index]) }
