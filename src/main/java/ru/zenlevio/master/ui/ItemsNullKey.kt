/*
 * A key selector that returns null for any item it is given.
 */
package ru.zenlevio.master.ui

internal val itemsNullKey: (Any?) -> Any? = { _ -> null }
