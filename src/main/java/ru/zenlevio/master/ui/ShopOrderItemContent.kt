/*
 * Renders one row of the shop order list by index and gives it a callback that reloads orders
 * through loadOrders, using the shared loading flag, status filter and orders state.
 */
package ru.zenlevio.master.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import kotlinx.coroutines.launch
import android.widget.Toast
import ru.zenlevio.master.network.ApiClient

/** Строка списка заказов магазина; после смены статуса список загружается заново. */
private class ShopOrderItemContent(
    private val items: List<JSONObject>,
    private val token: String,
    private val scope: CoroutineScope,
    private val context: Context,
    private val isLoading: MutableState<Boolean>,
    private val selectedStatus: MutableState<String?>,
    private val orders: MutableState<List<JSONObject>>,
) {
    @Composable
    fun LazyItemScope.ItemContent(index: Int) {
        val order = items[index]
        // Keyed only on scope, token and context, so the same lambda is reused across
        // recompositions until one of these changes.
        val onStatusChanged = remember(scope, token, context) {
            {
                loadOrders(scope, token, context, isLoading, selectedStatus, orders)
            }
        }
        ShopOrderRow(order, token, onStatusChanged)
    }
}

/** Загружает заказы магазина с выбранным статусом; при ошибке список пуст и показывается тост. */
private fun loadOrders(
    scope: CoroutineScope,
    token: String,
    context: Context,
    isLoading: MutableState<Boolean>,
    selectedStatus: MutableState<String?>,
    orders: MutableState<List<JSONObject>>,
) {
    scope.launch {
        isLoading.value = true
        val result = ApiClient.getShopOrders(token, selectedStatus.value)
            .mapCatching { body -> JSONObject(body).optJSONArray("orders")?.let { arr -> List(arr.length()) { arr.getJSONObject(it) } }.orEmpty() }
        isLoading.value = false
        orders.value = result.getOrDefault(emptyList())
        result.exceptionOrNull()?.let { Toast.makeText(context, "Ошибка: ${it.message}", Toast.LENGTH_LONG).show() }
    }
}
