/*
 * A composable renderer for lazy-list items: each call takes the order at index from items and
 * draws it as a DoneOrderCard, passing the token along.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import ru.zenlevio.master.models.MasterOrder

/**
 * Элемент списка выполненных заказов; после подтверждения оплаты список перезагружается.
 */
internal class DoneOrderItemContent(
    private val items: List<MasterOrder>,
    private val token: String,
    private val refreshKey: MutableIntState
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val order = items[index]

        // The payment callback is held by remember with no keys, so one lambda that calls
        // loadOrders(refreshKey) persists across recompositions.
        DoneOrderCard(
            order = order,
            token = token,

            onPaymentConfirmed = remember {
                { ->
                    loadOrders(refreshKey)
                }
            }
        )
    }
}
