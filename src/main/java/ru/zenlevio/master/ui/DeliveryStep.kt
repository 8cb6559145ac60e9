/*
 * Private immutable record of three strings: instruction, next and label.
 */
package ru.zenlevio.master.ui

internal data class DeliveryStep(
    val instruction: String,
    val next: String,
    val label: String,
)
