/*
 * Saves an order's assignee and amount, then clears the saving flag and either calls onSaved or
 * stores the failure message.
 */
package ru.zenlevio.master.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import ru.zenlevio.master.models.MasterOrder
import ru.zenlevio.master.network.ApiClient

/** Сохранение исполнителя и суммы в заявке; -1 снимает исполнителя. */
private suspend fun saveOrderAssignment(
    token: String,
    order: MasterOrder,
    amount: Int?,
    onSaved: () -> Unit,
    selectedId: MutableLongState,
    saving: MutableState<Boolean>,
    saveError: MutableState<String?>,
) {
    val id = order.id
    // Only positive ids become an assignee, so 0 or -1 give null; -1 also sets clear to true,
    // which removes the assignee.
    val assigneeId = selectedId.longValue.takeIf { it > 0 }
    val clear = selectedId.longValue == -1L
    val result = ApiClient.assignOrder(token, id, assigneeId, clear, amount)
    saving.value = false
    if (result.isSuccess) {
        onSaved()
    } else {
        saveError.value = result.exceptionOrNull()?.message
    }
}
