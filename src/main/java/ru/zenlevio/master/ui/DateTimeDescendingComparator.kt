/*
 * Orders by two levels: first the grouping, then a date-time key compared as text.
 */
package ru.zenlevio.master.ui

import kotlin.comparisons.compareValues
import ru.zenlevio.master.models.MasterOrder

/**
 * Сначала по [groupCmp], внутри группы — по дате и времени, новые сверху.
 */
internal class DateTimeDescendingComparator(
    private val groupCmp: Comparator<MasterOrder>
) : Comparator<MasterOrder> {
    override fun compare(a: MasterOrder, b: MasterOrder): Int {
        val g = groupCmp.compare(a, b)
        if (g != 0) {
            return g
        }
        // Date and time are joined and compared as strings with b first, which reverses the order
        // so the larger string sorts earlier.
        return compareValues(b.date + " " + b.time, a.date + " " + a.time)
    }
}
