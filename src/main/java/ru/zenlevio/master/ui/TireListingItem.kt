/*
 * Renders each search result row as a TireListingCard built from that row's JSON object.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class TireListingItem(private val items: List<JSONObject>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws if index falls outside the items list.
        TireListingCard(items[index])
    }
}
