/*
 * Sends the master's final report, price, travel cost and optional photo for an order through
 * ApiClient, then reflects the Result in the caller's Compose state: on success a toast and
 * onSuccess, on failure an error text, with a fallback when the exception has no message.
 */
package ru.zenlevio.master.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.math.BigDecimal
import ru.zenlevio.master.models.MasterOrder
import ru.zenlevio.master.network.ApiClient

/**
 * Отправка финального отчёта мастера и завершение заказа.
 */
internal suspend fun completeOrderDialogSubmit(
    token: String,
    order: MasterOrder,
    priceValue: BigDecimal,
    travelValue: BigDecimal,
    context: Context,
    onSuccess: () -> Unit,
    finalReportText: MutableState<String>,
    finalReportPhotoBytes: MutableState<ByteArray?>,
    pendingCompletionPhotoName: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    submitError: MutableState<String?>
) {
    // The text is trimmed and the BigDecimal amounts become Double before sending; the photo bytes
    // may be null.
    val result = ApiClient.completeMasterOrderWithPhoto(
        token,
        order.id,
        finalReportText.value.trim(),
        priceValue.toDouble(),
        travelValue.toDouble(),
        finalReportPhotoBytes.value,
        pendingCompletionPhotoName.value
    )
    // This is cleared before branching, so it resets on both outcomes.
    isSubmitting.value = false
    result
        .onSuccess {
            Toast.makeText(
                context,
                "Заказ завершен!",
                Toast.LENGTH_SHORT
            ).show()
            onSuccess()
        }
        .onFailure { error ->
            submitError.value = error.message ?: "Не удалось завершить заказ"
        }
}
