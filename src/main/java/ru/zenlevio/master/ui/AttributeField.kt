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

/** Значение характеристики товара: ключ атрибута и выбранное значение. */
data class AttributeValue(
    val key: String,
    val value: String,
)
