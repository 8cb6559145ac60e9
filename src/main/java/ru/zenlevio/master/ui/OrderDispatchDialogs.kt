/*
 * Two Compose dialogs let a master choose an executor for an order or send the order to MAX, each
 * with a fee. The field that edits and checks the fee is shared by both. Each dialog keeps its
 * inputs in Compose state and launches `ApiClient` calls in a coroutine scope tied to the
 * composition. A busy flag disables the controls and dismissal while a request runs, and the flag
 * is cleared whatever the result. The caller's `onSaved` or `onSent` is called only on success; on
 * failure an error text is shown inside the dialog.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.zenlevio.master.models.MasterOrder
import ru.zenlevio.master.network.ApiClient

// ── Диалог «Назначить исполнителя» ───────────────────────────────────────
@Composable
fun OrderAssignmentDialog(
    order: MasterOrder,
    token: String,
    onDismiss: () -> Unit,
    onSaved: () -> Unit
) {
    // 0 = не назначен, -1 = искать исполнителя, >0 — id выбранного.
    var selected by rememberSaveable(order.id) {
        // The initial choice is the order's current executor, otherwise -1 if the order is marked
        // as looking for one, otherwise 0. Keying on `order.id` resets the choice when a different
        // order is shown.
        mutableLongStateOf(order.executorId ?: if (order.lookingForExecutor) -1L else 0L)
    }
    // The fee and query are saved across configuration changes, while the list, errors and flags
    // below are not; the search effect refetches the list anyway.
    var feeRubles by rememberSaveable(order.id) { mutableStateOf("") }
    var query by rememberSaveable(order.id) { mutableStateOf("") }
    var executors by remember { mutableStateOf<List<ApiClient.Executor>>(emptyList()) }
    var searchError by remember { mutableStateOf<String?>(null) }
    var retrySearch by remember { mutableIntStateOf(0) }
    var showHistory by remember { mutableStateOf(false) }
    var history by remember { mutableStateOf<Result<List<String>>?>(null) }
    var saving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Сохранённый прайс заказа действует, только пока выбран текущий исполнитель.
    val fixedPrice = order.executorFee.takeIf { order.executorId != null && selected == order.executorId }
    // Null when the input is blank, not a number or outside 0..1 000 000. For example "1500" gives
    // 1500, while "" and "2000000" give null. The confirm button relies on this null check.
    val feeValue = feeRubles.toIntOrNull()?.takeIf { it in 0..1_000_000 }

    // Поиск с задержкой 250 мс после ввода.
    LaunchedEffect(token, query, retrySearch) {
        searchError = null
        delay(250)
        ApiClient.listExecutors(token, query)
            .onSuccess { executors = it }
            .onFailure {
                executors = emptyList()
                searchError = "Не удалось загрузить исполнителей."
            }
    }

    // History loads each time the section is opened, not when it is hidden. `history` is never
    // reset to null, so the spinner shows only before the first answer, and later openings show
    // the previous result until the new one replaces it.
    LaunchedEffect(token, order.id, showHistory) {
        if (showHistory) history = ApiClient.getAssignmentHistory(token, order.id)
    }

    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = { Text("Исполнитель заказа №${order.id}") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                FilterChip(
                    selected = selected == 0L,
                    onClick = { selected = 0L; feeRubles = "" },
                    label = { Text("Не назначен") },
                    enabled = !saving
                )
                FilterChip(
                    selected = selected == -1L,
                    onClick = { selected = -1L; feeRubles = "" },
                    label = { Text("Искать исполнителя") },
                    enabled = !saving
                )
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Поиск исполнителя") },
                    singleLine = true
                )
                // The current executor is put first so it stays selectable even when search
                // results leave it out. Its specialty is empty, and the label filter drops it.
                // `distinctBy` keeps this first copy and removes the duplicate from the results,
                // and at most 20 chips are shown.
                val shownExecutors = listOfNotNull(
                    order.executorId?.let { ApiClient.Executor(it, order.executorName, "") }
                )
                    .plus(executors)
                    .distinctBy { it.id }
                    .take(20)
                for (executor in shownExecutors) {
                    FilterChip(
                        selected = selected == executor.id,
                        onClick = {
                            if (selected != executor.id) {
                                selected = executor.id
                                feeRubles = ""
                            }
                        },
                        label = {
                            Text(
                                listOf(executor.name, executor.specialty)
                                    .filter { it.isNotBlank() }
                                    .joinToString(" · ")
                            )
                        },
                        enabled = !saving
                    )
                }
                // The retry button increments the key of the search effect, which repeats the last
                // query.
                searchError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { retrySearch++ }) { Text("Повторить") }
                }
                // The fee field appears only for a concrete executor. When the stored price
                // applies, the field shows that price and is locked.
                if (selected > 0L) {
                    OrderFeeField(
                        value = fixedPrice?.toString() ?: feeRubles,
                        onChange = { feeRubles = it },
                        enabled = !saving && fixedPrice == null
                    )
                }
                TextButton(onClick = { showHistory = !showHistory }) {
                    Text(if (showHistory) "Скрыть историю" else "История назначений")
                }
                // `history` holds a `Result`: null means loading, success shows rows or an empty
                // notice, and failure shows an error.
                if (showHistory) {
                    when (val items = history) {
                        null -> CircularProgressIndicator(Modifier.size(20.dp))
                        else -> items.fold(
                            onSuccess = { rows ->
                                if (rows.isEmpty()) Text("Назначений пока нет")
                                else rows.forEach { Text(it) }
                            },
                            onFailure = {
                                Text("Не удалось загрузить историю", color = MaterialTheme.colorScheme.error)
                            }
                        )
                    }
                }
                saveError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    saving = true
                    saveError = null
                    scope.launch {
                        // The choice maps to a call: 0 unassigns, -1 marks the order as looking for an
                        // executor, and a positive id assigns with `feeValue`. Keeping the stored
                        // price leaves `feeRubles` empty, so null is passed then.
                        runCatching {
                            when (selected) {
                                0L -> ApiClient.assignOrder(token, order.id, null, false, null)
                                -1L -> ApiClient.assignOrder(token, order.id, null, true, null)
                                else -> ApiClient.assignOrder(token, order.id, selected, false, feeValue)
                            }.getOrThrow()
                        }
                            .onSuccess { onSaved() }
                            .onFailure { saveError = "Не удалось сохранить назначение." }
                        // This runs after either outcome, so the buttons become active again. On
                        // success, `onSaved` has already run by this point.
                        saving = false
                    }
                },
                // Для выбранного исполнителя нужен сохранённый или введённый прайс.
                enabled = !saving && (selected <= 0L || fixedPrice != null || feeValue != null)
            ) {
                Text(if (saving) "Сохраняем…" else "Сохранить")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !saving) { Text("Отмена") }
        }
    )
}

/**
 * The typed text is accepted only if it is all digits and at most 7 characters, so a minus sign,
 * decimals or letters never reach state. A value such as "2000000" can still be typed and is then
 * marked as an error. An empty field is not marked, but callers treat it as missing.
 */
@Composable
private fun OrderFeeField(value: String, onChange: (String) -> Unit, enabled: Boolean) {
    val valueInt = value.toIntOrNull()
    val invalid = value.isNotEmpty() && (valueInt == null || valueInt !in 0..1_000_000)

    OutlinedTextField(
        value = value,
        onValueChange = { new ->
            if (new.length <= 7 && new.all { it in '0'..'9' }) onChange(new)
        },
        enabled = enabled,
        label = { Text("Прайс за заказ, ₽") },
        isError = invalid,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true
    )
}

// ── Диалог «Отправить в MAX» ─────────────────────────────────────────────
@Composable
fun MaxDispatchDialog(
    order: MasterOrder,
    token: String,
    onDismiss: () -> Unit,
    onSent: () -> Unit
) {
    // Same fee rules as the assignment dialog; the fee is kept per order across configuration
    // changes.
    var feeRubles by rememberSaveable(order.id) { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var sendError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val feeValue = feeRubles.toIntOrNull()?.takeIf { it in 0..1_000_000 }

    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        title = { Text("Отправить заказ №${order.id} в MAX") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Исполнитель переведёт ставку после выполнения. Укажите 0 ₽, если заказ передаётся бесплатно.")
                OrderFeeField(feeRubles, { feeRubles = it }, !sending)
                sendError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = feeValue != null && !sending,
                onClick = {
                    val fee = feeValue ?: return@TextButton
                    sending = true
                    sendError = null
                    scope.launch {
                        // Any exception from the send becomes the error text. On success `onSent`
                        // is called, and `sending` is cleared in both cases.
                        runCatching { ApiClient.sendOrderToMax(token, order.id, fee).getOrThrow() }
                            .onSuccess { onSent() }
                            .onFailure { sendError = "Не удалось отправить в MAX." }
                        sending = false
                    }
                }
            ) { Text(if (sending) "Отправляем…" else "Отправить") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !sending) { Text("Отмена") } }
    )
}
