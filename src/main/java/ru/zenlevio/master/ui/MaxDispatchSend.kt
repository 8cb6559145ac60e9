/*
 * Sends an order to MAX with an amount and reports the outcome through caller-owned state and a
 * callback.
 */
package ru.zenlevio.master.ui

import androidx.compose.runtime.MutableState
import ru.zenlevio.master.models.MasterOrder
import ru.zenlevio.master.network.ApiClient

/** Отправка заявки в MAX. */
private suspend fun sendMaxDispatch(
    token: String,
    order: MasterOrder,
    amount: Int,
    onSent: () -> Unit,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val result = ApiClient.sendOrderToMax(token, order.id, amount)
    // The flag is cleared on both outcomes; on failure the error holds the exception message, or a
    // generic text when it has none.
    sending.value = false
    if (result.isSuccess) {
        onSent()
    } else {
        error.value = result.exceptionOrNull()?.message ?: "Не удалось отправить в MAX."
    }
}
