/*
 * Immutable data class bundling a key, label, type string and option list.
 */
package ru.zenlevio.master.ui

data class AttributeField(
    val key: String,
    val label: String,
    val type: String,
    val options: List<String>,
)
