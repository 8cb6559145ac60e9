/*
 * Asks ApiClient to confirm the executor's payment for an order and writes the result into the
 * caller's dialog state.
 */
package ru.zenlevio.master.ui

import androidx.compose.runtime.MutableState
import ru.zenlevio.master.models.MasterOrder
import ru.zenlevio.master.network.ApiClient

/**
 * Подтверждение получения платежа исполнителем и обновление списка выполненных заказов.
 */
internal suspend fun doneOrderConfirm(
    token: String,
    order: MasterOrder,
    onPaymentConfirmed: () -> Unit,
    isConfirming: MutableState<Boolean>,
    showConfirmDialog: MutableState<Boolean>,
    errorDialog: MutableState<String?>
) {
    val result = ApiClient.confirmExecutorPayment(token, order.id)
    // This is reset for both outcomes; on failure the confirm dialog stays open and errorDialog
    // receives the exception message.
    isConfirming.value = false
    result
        .onSuccess {
            showConfirmDialog.value = false
            onPaymentConfirmed()
        }
        .onFailure { errorDialog.value = it.message }
}
