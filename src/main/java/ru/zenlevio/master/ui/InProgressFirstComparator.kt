/*
 * Puts orders with status "in_progress" before all other orders.
 */
package ru.zenlevio.master.ui

import ru.zenlevio.master.models.MasterOrder

/** Заказы в работе в начале списка, остальные — после них. */
internal class InProgressFirstComparator : Comparator<MasterOrder> {
    override fun compare(a: MasterOrder, b: MasterOrder): Int {
        // Group 0 sorts before group 1, and orders that are not in progress tie with each other.
        val ga = if (a.status != "in_progress") 1 else 0
        val gb = if (b.status != "in_progress") 1 else 0
        return ga.compareTo(gb)
    }
}
