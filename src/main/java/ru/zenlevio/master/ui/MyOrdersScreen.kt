/*
 * The master's own orders: orders in progress first, then done ones, each group newest first.
 * MyOrderCard completes an order (report, price, travel by certificate, optional photo), assigns an
 * executor, sends the order to MAX and shows the client's location; DoneOrderCard confirms the
 * executor's payment. Every change reloads the list through loadOrders(refreshKey). Fixed labels
 * come from MyOrdersScreenContent.
 */
package ru.zenlevio.master.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.zenlevio.master.models.MasterOrder
import ru.zenlevio.master.network.ApiClient
import ru.zenlevio.master.network.fetchMyOrders

/**
 * Loads the master's orders with fetchMyOrders whenever the token or a refresh counter changes,
 * parses the "orders" array into MasterOrder values, sorts them and splits them by status into two
 * groups of a pull-to-refresh LazyColumn. Reloads are triggered by bumping that counter through
 * loadOrders, which item content, cards and dialogs all reach through callbacks. Each card keeps
 * its own dialog flags keyed by order id. Submits run in coroutines from rememberCoroutineScope,
 * and while one is marked as running, flags disable the buttons and dismissal.
 */
private val labels = MyOrdersScreenContent

/** Перезагрузка списка заказов: меняет ключ загрузки экрана. */
internal fun loadOrders(refreshKey: MutableIntState) {
    // Incrementing changes the LaunchedEffect key in MyOrdersScreen, so Compose cancels any
    // running load and starts a new one; for example 3 becomes 4. Only the change matters, never
    // the number itself.
    refreshKey.intValue += 1
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyOrdersScreen(token: String) {
    // Remembered without keys, so the counter survives recomposition; the same state object is
    // handed to item content and cards so their callbacks can trigger reloads.
    val refreshKey = remember { mutableIntStateOf(0) }
    var orders by remember { mutableStateOf<List<MasterOrder>>(emptyList()) }
    // Starts true so the first frame shows the centred spinner rather than the empty-list texts.
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Reading intValue here makes a bump recompose this screen with a new key, which restarts the
    // effect.
    LaunchedEffect(token, refreshKey.intValue) {
        // Both flags are reset on each fetch while orders keeps its old value, so a refresh shows
        // the previous list with the pull indicator instead of blanking it.
        isLoading = true
        errorMessage = null
        // mapCatching turns a JSON error, such as a missing "orders" array, into a failure, so
        // network and parse errors both end up in onFailure.
        fetchMyOrders(token)
            .mapCatching { text ->
                val array = JSONObject(text).getJSONArray("orders")
                List(array.length()) { MasterOrder.fromJson(array.getJSONObject(it)) }
            }
            .onSuccess { orders = it.sortedWith(DateTimeDescendingComparator(InProgressFirstComparator())) }
            .onFailure { errorMessage = it.message ?: "Не удалось загрузить заказы" }
        // Reached after success and after failure alike; on failure orders keeps whatever it held
        // before.
        isLoading = false
    }

    // Only status "done" goes to the first list and every other status counts as active; for
    // example statuses new, done, in_progress give one done and two active. Each part keeps the
    // sorted order.
    val (done, active) = orders.partition { it.status == "done" }

    // isRefreshing is true only when there is content to show, so the first load uses the centred
    // spinner instead of the pull indicator.
    PullToRefreshBox(
        isRefreshing = isLoading && orders.isNotEmpty(),
        onRefresh = { loadOrders(refreshKey) },
        modifier = Modifier.fillMaxSize()
    ) {
        // Branch order matters: an empty list while loading shows the spinner, an empty list with
        // an error shows the full-screen error, and everything else shows the list.
        when {
            isLoading && orders.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            errorMessage != null && orders.isEmpty() -> Column(
                Modifier.align(Alignment.Center).padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Ошибка: $errorMessage", color = MaterialTheme.colorScheme.error)
                // Retry only bumps the counter; the effect then sets isLoading, so this branch
                // gives way to the spinner.
                Button(onClick = { loadOrders(refreshKey) }, content = labels.retryLabel)
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // A failed reload with orders already present lands here: the error and a retry
                // button appear as the first item above the stale list.
                errorMessage?.let { error ->
                    item {
                        Text(error, color = MaterialTheme.colorScheme.error)
                        TextButton(onClick = { loadOrders(refreshKey) }, content = labels.listRetryLabel)
                    }
                }
                item { Text("В работе: ${active.size}", style = MaterialTheme.typography.titleMedium) }
                // item(content = ...) needs a LazyItemScope lambda, which is why these
                // placeholders are typed that way in MyOrdersScreenContent.
                if (active.isEmpty()) item(content = labels.noActiveOrders)
                // Keying by order.id lets each card's remembered state follow its order when the
                // list reorders; LazyColumn throws if two orders share an id. A new
                // ActiveOrderItemContent is built on each composition and invoked with the row
                // index.
                itemsIndexed(active, key = { _, order -> order.id }) { index, _ ->
                    ActiveOrderItemContent(active, token, refreshKey)(this, index)
                }
                item { Text("Выполненные: ${done.size}", style = MaterialTheme.typography.titleMedium) }
                if (done.isEmpty()) item(content = labels.noDoneOrders)
                itemsIndexed(done, key = { _, order -> order.id }) { index, _ ->
                    DoneOrderItemContent(done, token, refreshKey)(this, index)
                }
            }
        }
    }
}

/**
 * Emits a run of Texts straight into the caller's Column, skipping optional lines: a blank
 * address, a price of zero or less, a null loyaltyTotal, and an executor line when there is no
 * executor name and no executor search. A non-blank executorName takes priority over
 * lookingForExecutor.
 */
@Composable
private fun OrderSummary(order: MasterOrder) {
    Text("№${order.id} · ${order.description}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    // trim drops the stray space when date or time is blank.
    Text("${order.date} ${order.time}".trim(), style = MaterialTheme.typography.bodySmall)
    if (order.address.isNotBlank()) Text(order.address)
    // Blank parts are filtered so no lone separator appears; if both are blank, an empty Text is
    // still emitted.
    Text(listOf(order.clientName, order.clientPhone).filter { it.isNotBlank() }.joinToString(" · "))
    if (order.price > 0) Text("Стоимость: ${order.price} ₽")
    order.loyaltyTotal?.let { Text("Лояльность: $it ₽") }
    when {
        order.executorName.isNotBlank() ->
            Text("Исполнитель: ${order.executorName}" + (order.executorFee?.let { " · $it ₽" } ?: ""))
        order.lookingForExecutor -> Text("Ищу исполнителя")
    }
    if (order.sentToMax) Text("Отправлен в MAX")
}

/** Карточка заказа в работе; onChanged перезагружает список. */
@Composable
fun MyOrderCard(order: MasterOrder, token: String, onChanged: () -> Unit) {
    val context = LocalContext.current
    // Keying on order.id resets the dialog flags if this card slot is reused for a different
    // order.
    var showComplete by remember(order.id) { mutableStateOf(false) }
    var showAssign by remember(order.id) { mutableStateOf(false) }
    var showMax by remember(order.id) { mutableStateOf(false) }
    var showLocation by remember(order.id) { mutableStateOf(false) }

    // Each success callback hides its dialog before calling onChanged, so the dialog is gone while
    // the list reloads.
    if (showComplete) CompleteOrderDialog(order, token, { showComplete = false }) { showComplete = false; onChanged() }
    if (showAssign) OrderAssignmentDialog(order, token, { showAssign = false }) { showAssign = false; onChanged() }
    if (showMax) MaxDispatchDialog(order, token, { showMax = false }) { showMax = false; onChanged() }
    if (showLocation) ClientLocationDialog(order) { showLocation = false }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            OrderSummary(order)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed; a blank phone gives "tel:".
                OutlinedIconButton(
                    onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${order.clientPhone}"))) },
                    content = labels.callIcon
                )
                if (order.hasClientLocation()) {
                    OutlinedButton(onClick = { showLocation = true }, content = labels.routeButtonContent)
                }
            }
            OutlinedButton(onClick = { showAssign = true }) {
                Text(if (order.executorId != null) "Сменить исполнителя" else "Назначить исполнителя")
            }
            // Disabled once sentToMax is set, so an order cannot be dispatched a second time from
            // this card.
            OutlinedButton(onClick = { showMax = true }, enabled = !order.sentToMax, content = labels.sendToMaxLabel)
            Button(onClick = { showComplete = true }, modifier = Modifier.fillMaxWidth(), content = labels.completeOrderLabel)
        }
    }
}

/**
 * Collects a report, price, optional travel cost and photo, checks them locally and then hands the
 * state holders to completeOrderDialogSubmit in a coroutine. Its state is not keyed and lives only
 * while the dialog is composed, so reopening starts with empty fields.
 */
@Composable
private fun CompleteOrderDialog(order: MasterOrder, token: String, onDismiss: () -> Unit, onSuccess: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Fields passed to completeOrderDialogSubmit are kept as MutableState objects instead of
    // delegated vars so that function can read and write them.
    val finalReportText = remember { mutableStateOf("") }
    var priceText by remember { mutableStateOf("") }
    var travelText by remember { mutableStateOf("") }
    val photoBytes = remember { mutableStateOf<ByteArray?>(null) }
    val photoName = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val submitError = remember { mutableStateOf<String?>(null) }
    var loyalty by remember { mutableStateOf<ApiClient.OrderLoyalty?>(null) }

    // getOrNull means a failed loyalty request just leaves loyalty null, which hides the discount
    // line and the travel field.
    LaunchedEffect(order.id) { loyalty = ApiClient.getOrderLoyalty(token, order.id).getOrNull() }
    // A cancelled picker yields a null uri and changes nothing; only the first photo read is kept,
    // and its name takes the photo's extension.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { readPickedPhotos(0, listOf(it), context).firstOrNull() }?.let { photo ->
            photoBytes.value = photo.bytes
            photoName.value = "report.${photo.extension}"
        }
    }

    // Dismissal is ignored while a submit is running, so the dialog cannot vanish while a request
    // is still being sent.
    AlertDialog(
        onDismissRequest = { if (!isSubmitting.value) onDismiss() },
        title = { Text("Завершить заказ №${order.id}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                loyalty?.let { Text("Скидка клиента: ${it.percent}%, сертификатов: ${it.certificates}") }
                OutlinedTextField(finalReportText.value, { finalReportText.value = it }, label = labels.workDoneLabel)
                OutlinedTextField(
                    priceText, { priceText = it }, label = labels.orderPriceLabel,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true
                )
                // The travel field appears only with at least one certificate; otherwise
                // travelText stays blank and is read as 0.
                if ((loyalty?.certificates ?: 0) > 0) {
                    OutlinedTextField(
                        travelText, { travelText = it }, label = labels.travelCostLabel,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true
                    )
                }
                TextButton(onClick = { picker.launch("image/*") }) {
                    Text(if (photoBytes.value == null) "Добавить фото" else "Фото: ${photoName.value}")
                }
                submitError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(enabled = !isSubmitting.value, onClick = {
                val price = priceText.replace(',', '.').toBigDecimalOrNull()
                val travel = travelText.replace(',', '.').ifBlank { "0" }.toBigDecimalOrNull()
                when {
                    finalReportText.value.isBlank() -> submitError.value = "Опишите, что сделано"
                    // A comma counts as the decimal point, so "1500,50" becomes 1500.50; the price
                    // must be above zero, and text that does not parse, such as "abc", becomes
                    // null and is rejected.
                    price == null || price.signum() <= 0 -> submitError.value = "Укажите стоимость заказа"
                    // A blank travel cost becomes 0, which is allowed; only unparsable or negative
                    // values are rejected.
                    travel == null || travel.signum() < 0 -> submitError.value = "Неверная стоимость выезда"
                    else -> {
                        // Set before launching so the button disables at once and a second tap
                        // cannot start another submit.
                        isSubmitting.value = true
                        submitError.value = null
                        scope.launch {
                            completeOrderDialogSubmit(
                                token, order, price, travel, context, onSuccess,
                                finalReportText, photoBytes, photoName, isSubmitting, submitError
                            )
                        }
                    }
                }
            }) { Text(if (isSubmitting.value) "Отправляем…" else "Завершить") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isSubmitting.value, content = labels.completeCancelLabel) }
    )
}

/** Карточка выполненного заказа; подтверждение оплаты исполнителя перезагружает список. */
@Composable
fun DoneOrderCard(order: MasterOrder, token: String, onPaymentConfirmed: () -> Unit) {
    // The scope is tied to this card's composition, so a pending confirmation is cancelled if the
    // card leaves the list.
    val scope = rememberCoroutineScope()
    val showConfirmDialog = remember(order.id) { mutableStateOf(false) }
    val isConfirming = remember(order.id) { mutableStateOf(false) }
    val errorDialog = remember(order.id) { mutableStateOf<String?>(null) }

    // The dialog text shows the last error when there is one and otherwise the executor and fee,
    // with a null fee shown as 0.
    if (showConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!isConfirming.value) showConfirmDialog.value = false },
            title = labels.confirmPaymentQuestion,
            text = { Text(errorDialog.value ?: "Исполнитель: ${order.executorName}, ${order.executorFee ?: 0} ₽") },
            confirmButton = {
                TextButton(enabled = !isConfirming.value, onClick = {
                    isConfirming.value = true
                    errorDialog.value = null
                    scope.launch {
                        doneOrderConfirm(token, order, onPaymentConfirmed, isConfirming, showConfirmDialog, errorDialog)
                    }
                }) { Text(if (isConfirming.value) "Подтверждаем…" else "Подтвердить") }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmDialog.value = false }, content = labels.confirmPaymentCancelLabel)
            }
        )
    }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            OrderSummary(order)
            if (order.completionPhoto.isNotBlank()) Text("Фото отчёта приложено")
            // The confirm button appears only while executorPaymentPending is true.
            if (order.executorPaymentPending) {
                Button(onClick = { showConfirmDialog.value = true }, content = labels.confirmPaymentLabel)
            }
        }
    }
}
