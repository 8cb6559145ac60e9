/*
 * A content-type selector that yields null for every item it receives.
 */
package ru.zenlevio.master.ui

internal val itemsNullContentType: (Any?) -> Any? = { null }
