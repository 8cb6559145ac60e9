/*
 * Composable row renderer that reads the entry at the given index and shows a buyout card or a
 * delivery card, depending on a flag fixed at construction.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import org.json.JSONObject

private class BoardRequestItem(
    private val items: List<Any>,
    private val selectedBuyout: Boolean,
    private val token: String,
    private val deliveryRevision: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry is not a JSONObject.
        val request = (items[index] as JSONObject)
        if (selectedBuyout) {
            BuyoutRequestCard(request)
        } else {
            // The remembered callback bumps the shared revision counter so that readers of it
            // recompose, and stays the same lambda while the state object is unchanged.
            val reviewChanged = remember(deliveryRevision) { { deliveryRevision.intValue += 1 } }
            DeliveryRequestCard(token, request, reviewChanged)
        }
    }
}
