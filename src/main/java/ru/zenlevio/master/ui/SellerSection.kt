/*
 * Sections of seller mode, each with its Russian display label.
 */
package ru.zenlevio.master.ui

/** Разделы режима продавца. */
enum class SellerSection(val label: String) {
    Products("Товары"),
    Offers("Предложения цены"),
    Deliveries("Доставки"),
}
