/*
 * Renders one card of the new-orders list from the MasterOrder at the given index. NewOrderCard
 * gets the token and reports back whether the order was accepted. An accepted order goes to
 * onBookingAccepted; any other outcome passes refreshKey to loadOrders.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

import ru.zenlevio.master.models.MasterOrder

class NewOrdersItemContent(
    private val items: List<*>,
    private val token: String,
    private val onBookingAccepted: () -> Unit,
    private val refreshKey: MutableIntState,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Items must be MasterOrder instances, otherwise the cast throws ClassCastException.
        val item = items[index] as MasterOrder
        // An accepted booking leaves the screen; otherwise the order list is refreshed.
        val onActionDone: (Boolean) -> Unit = remember(onBookingAccepted) {
            { accepted ->
                if (accepted) {
                    onBookingAccepted()
                } else {
                    // The callback is remembered only on onBookingAccepted, so this reads
                    // refreshKey from the instance that first composed it.
                    loadOrders(refreshKey)
                }
            }
        }
        NewOrderCard(
            order = item,
            token = token,
            onResolved = onActionDone,
        )
    }
}
