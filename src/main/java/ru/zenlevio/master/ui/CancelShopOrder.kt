/*
 * Sets a shop order's status to "cancelled"; on success it shows a toast and calls
 * onStatusChanged, and on failure it does nothing.
 */
package ru.zenlevio.master.ui

import android.content.Context
import android.widget.Toast
import org.json.JSONObject
import ru.zenlevio.master.network.ApiClient

/** Отмена заказа (статус «отменён»). */
private suspend fun cancelShopOrder(
    token: String,
    order: JSONObject,
    context: Context,
    onStatusChanged: () -> Unit,
) {
    // getLong throws if the JSON object has no numeric "id".
    val result = ApiClient.updateShopOrderStatus(token, order.getLong("id"), "cancelled")
    if (result.isSuccess) {
        Toast.makeText(context, "Отменён", Toast.LENGTH_SHORT).show()
        onStatusChanged()
    }
}
