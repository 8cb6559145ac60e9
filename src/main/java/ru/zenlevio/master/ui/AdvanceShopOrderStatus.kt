/*
 * Moves a shop order to a given next status by its "id" field, showing a toast and calling
 * onStatusChanged only on success.
 */
package ru.zenlevio.master.ui

import android.content.Context
import android.widget.Toast
import org.json.JSONObject
import ru.zenlevio.master.network.ApiClient

/** Переход заказа магазина к следующему статусу. */
private suspend fun advanceShopOrderStatus(
    token: String,
    order: JSONObject,
    nextStatus: String,
    context: Context,
    onStatusChanged: () -> Unit,
) {
    val result = ApiClient.updateShopOrderStatus(token, order.getLong("id"), nextStatus)
    // On failure nothing is shown and the callback is not called.
    if (result.isSuccess) {
        Toast.makeText(context, "Статус обновлен", Toast.LENGTH_SHORT).show()
        onStatusChanged()
    }
}
