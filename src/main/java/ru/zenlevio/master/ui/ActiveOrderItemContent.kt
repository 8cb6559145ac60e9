/*
 * Renders the order at a lazy-list index as a MyOrderCard, passing the token and a reload
 * callback.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import ru.zenlevio.master.models.MasterOrder

/**
 * Элемент списка текущих заказов мастера; по событию карточки список перезагружается.
 */
internal class ActiveOrderItemContent(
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

        // The arguments are positional; the third, a remembered lambda with no keys, stays the
        // same instance across recompositions and calls loadOrders(refreshKey).
        MyOrderCard(
            order,
            token,

            remember {
                { ->
                    loadOrders(refreshKey)
                }
            }
        )
    }
}
