/*
 * Lists the three tire dimensions, each with a lookup key and a Russian display label.
 */
package ru.zenlevio.master.ui

/** Tire size dimensions that the search can be filtered by. */
enum class TireDimension(val key: String, val label: String) {
    Diameter("diameter", "Диаметр"),
    Width("width", "Ширина"),
    Profile("profile", "Профиль"),
}
