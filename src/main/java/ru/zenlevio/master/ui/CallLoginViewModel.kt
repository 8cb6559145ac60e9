/*
 * Keeps only ASCII digits, then returns an 11-digit string starting with 7, or null.
 */
package ru.zenlevio.master.ui

fun normalizeLoginPhone(value: String): String? = value
    .filter { it in '0'..'9' }
    .let { digits ->
        when {
            digits.length == 10 -> "7$digits"
            // For example, 89123456789 becomes 79123456789.
            digits.length == 11 && digits.first() in "78" -> "7${digits.drop(1)}"
            else -> null
        }
    }
