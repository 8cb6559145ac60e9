/*
 * Shows a shop's orders fetched through ApiClient, with an optional status filter, as expandable
 * cards from which an order can be moved forward or cancelled. ShopOrdersScreen holds the order
 * list, the chosen filter and a loading flag, and its local load() fetches and parses orders for
 * whatever filter is set at that moment. Each ShopOrderRow receives the token and a callback that
 * re-runs load() after a successful status change, so the list is always re-read from the server
 * rather than edited locally. shopOrderStatuses supplies labels and icons to both the filter menu
 * and the rows.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.zenlevio.master.network.ApiClient

// ── Статусы заказов ───────────────────────────────────────────────────────────
private val shopOrderStatuses = mapOf(
    "new"        to ("Новый"        to Icons.Outlined.NewReleases),
    "confirmed"  to ("Подтверждён"  to Icons.Outlined.CheckCircle),
    "delivering" to ("В доставке"   to Icons.Outlined.LocalShipping),
    "delivered"  to ("Доставлен"    to Icons.Outlined.Inventory2),
    "cancelled"  to ("Отменён"      to Icons.Outlined.Cancel),
)

// ── Главный экран ─────────────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShopOrdersScreen(token: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Orders stay as raw JSONObjects, and rows read their fields with tolerant opt* getters or
    // strict get* getters.
    var orders by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Null means no filter, and it is passed straight to getShopOrders.
    var selectedStatus by remember { mutableStateOf<String?>(null) }
    // Starts true so the first frame shows a spinner before the LaunchedEffect below has fetched
    // anything.
    var isLoading by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Reads selectedStatus when it runs, so the menu handlers assign the filter before calling
    // load(). Each call launches its own coroutine; a response for a filter that has changed
    // since is dropped, and the load for the new filter fills the list.
    fun load() {
        scope.launch {
            isLoading = true
            try {
                val status = selectedStatus
                val result = ApiClient.getShopOrders(token, status)
                if (status != selectedStatus) return@launch
                // The flag is cleared before parsing, and if parsing throws, the catch branch
                // clears it again.
                isLoading = false
                if (result.isSuccess) {
                    // A null success payload falls back to an empty object, which gives an empty
                    // list instead of an exception.
                    val json = org.json.JSONObject(result.getOrNull() ?: "{}")
                    if (json.has("orders")) {
                        val arr = json.getJSONArray("orders")
                        // For an array of three elements, indices 0..2 map to three JSONObjects.
                        // getJSONObject throws if an element is not an object, and the catch below
                        // handles that.
                        orders = (0 until arr.length()).map { arr.getJSONObject(it) }
                    } else {
                        orders = emptyList()
                    }
                } else {
                    // A failed Result only empties the list, while thrown exceptions also show a
                    // toast.
                    orders = emptyList()
                }
            } catch (e: Exception) {
                isLoading = false
                orders = emptyList()
                // The context comes from the composition and is captured when load() is defined,
                // so it is used from inside the coroutine.
                android.widget.Toast.makeText(context, "Ошибка: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
            }
        }
    }

    // The Unit key makes this run once when the screen enters composition. Later reloads come only
    // from the filter menu and row callbacks.
    LaunchedEffect(Unit) { load() }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("Заказы магазина (${orders.size})") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {

            // Фильтр
            var filterExpanded by remember { mutableStateOf(false) }
            // Opening the menu only flips local state. Choosing an item is what triggers a reload.
            OutlinedButton(
                onClick = { filterExpanded = true },
                modifier = Modifier.fillMaxWidth().padding(16.dp)
            ) {
                // A null filter finds no entry, so the button falls back to the generic icon and
                // the "all statuses" label.
                val statusLabel = shopOrderStatuses[selectedStatus]
                Icon(statusLabel?.second ?: Icons.Outlined.FilterList, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(statusLabel?.first ?: "Все статусы")
            }
            // Dismissing the menu without choosing leaves the filter and the list untouched.
            DropdownMenu(expanded = filterExpanded, onDismissRequest = { filterExpanded = false }) {
                DropdownMenuItem(
                    text = { Text("Все статусы") },
                    onClick = { selectedStatus = null; filterExpanded = false; load() }
                )
                // mapOf keeps insertion order, so the menu lists statuses as new, confirmed,
                // delivering, delivered, cancelled.
                shopOrderStatuses.forEach { (key, value) ->
                    DropdownMenuItem(
                        text = { Text(value.first) },
                        onClick = { selectedStatus = key; filterExpanded = false; load() },
                        leadingIcon = { Icon(value.second, null) }
                    )
                }
            }

            when {
                // Loading is checked first, so the whole list is replaced by the spinner during
                // every reload.
                isLoading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
                // Reached both for a real empty result and after any failed fetch, since both
                // leave orders empty.
                orders.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text("Заказов нет", color = Color.Gray) }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // onStatusChanged reloads the whole list with the current filter, so an
                    // updated order may leave a filtered view.
                    items(orders) { order ->
                        ShopOrderRow(order, token, onStatusChanged = { load() })
                    }
                }
            }
        }
    }
}

// ── Строка заказа ─────────────────────────────────────────────────────────────
@Composable
fun ShopOrderRow(order: JSONObject, token: String, onStatusChanged: () -> Unit) {
    // Local to each row, so expanding one card does not affect the others.
    var expanded by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // optString yields an empty string for a missing status, which matches no branch, giving gray
    // text and no icon.
    val status     = order.optString("status")
    val statusInfo = shopOrderStatuses[status]
    // Unknown statuses fall to gray, matching the null statusInfo case below.
    val statusColor = when (status) {
        "new"        -> Color(0xFF60A5FA)
        "confirmed"  -> Color(0xFFA78BFA)
        "delivering" -> Color(0xFFFBBF24)
        "delivered"  -> Color(0xFF34D399)
        "cancelled"  -> Color(0xFFF87171)
        else         -> Color.Gray
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // Заголовок
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(order.optString("order_number"), fontWeight = FontWeight.Bold)
                    // optDouble returns a Double, so a total of 1500 prints as "1500.0 ₽", and a
                    // missing total prints "0.0 ₽".
                    Text("${order.optDouble("total", 0.0)} ₽ · ${order.optString("client_name")}",
                         color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                }
                // Статус + цвет
                Row(
                    modifier = Modifier.padding(start = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon appears only for statuses known to the map, and unknown ones show
                    // the raw status string as text.
                    statusInfo?.let {
                        Icon(it.second, null, Modifier.size(16.dp), tint = statusColor)
                    }
                    Text(
                        statusInfo?.first ?: status,
                        color = statusColor, fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Toggles the details section below. The icon itself does not rotate.
                IconButton(onClick = { expanded = !expanded }) {
                    Icon(Icons.Outlined.ExpandMore, null)
                }
            }

            // Детали (раскрытие)
            if (expanded) {
                Spacer(Modifier.height(8.dp))
                Divider()
                Spacer(Modifier.height(8.dp))
                // A missing or non-array "items" field skips the item lines entirely.
                order.optJSONArray("items")?.let { items ->
                    for (i in 0 until items.length()) {
                        // Strict getters throw if title, qty or price is missing. For example, qty
                        // 2 and price 350.0 render "× 2 = 700.0 ₽".
                        val item = items.getJSONObject(i)
                        Text(
                            "${item.getString("title")} × ${item.getInt("qty")} = ${item.getInt("qty") * item.getDouble("price")} ₽",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text("Адрес: ${order.optString("address")}", style = MaterialTheme.typography.bodySmall)
                Text("Телефон: ${order.optString("client_phone")}", style = MaterialTheme.typography.bodySmall)

                // The next-status rule is a straight chain, new to confirmed to delivering to
                // delivered, so at most one forward button is shown.
                Spacer(Modifier.height(12.dp))

                // Кнопки статусов
                val nextStatuses = when (status) {
                    "new"        -> listOf("confirmed")
                    "confirmed"  -> listOf("delivering")
                    "delivering" -> listOf("delivered")
                    else         -> emptyList()
                }
                // Delivered, cancelled and unknown statuses get an empty list and therefore no
                // forward button.
                nextStatuses.forEach { next ->
                    Button(
                        onClick = {
                            scope.launch {
                                // The order is addressed by its id, and the target
                                // status is the chosen next step.
                                val result = ApiClient.updateShopOrderStatus(token, order.getLong("id"), next)
                                // On success the toast is shown and onStatusChanged reloads the
                                // parent list. On failure only a toast appears and the card keeps
                                // its old status.
                                result.fold(
                                    onSuccess = { android.widget.Toast.makeText(context, "Статус обновлён", android.widget.Toast.LENGTH_SHORT).show(); onStatusChanged() },
                                    onFailure = { android.widget.Toast.makeText(context, "Ошибка: ${it.message}", android.widget.Toast.LENGTH_LONG).show() }
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
                    ) {
                        // next is always one of the three keys in this inline map, so the label
                        // lookup finds a value.
                        Text("→ ${mapOf("confirmed" to "Подтвердить", "delivering" to "В доставку", "delivered" to "Доставлен")[next]}")
                    }
                }
                // Cancel is offered for new, confirmed and delivering orders, and also for any
                // status outside the known set.
                if (status != "cancelled" && status != "delivered") {
                    Spacer(Modifier.height(4.dp))
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // Same request-and-fold pattern as the forward button, with the
                                // target status fixed to cancelled.
                                ApiClient.updateShopOrderStatus(token, order.getLong("id"), "cancelled")
                                    .fold(
                                        onSuccess = { android.widget.Toast.makeText(context, "Заказ отменён", android.widget.Toast.LENGTH_SHORT).show(); onStatusChanged() },
                                        onFailure = { android.widget.Toast.makeText(context, "Ошибка: ${it.message}", android.widget.Toast.LENGTH_LONG).show() }
                                    )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFF87171))
                    ) { Text("Отменить") }
                }
            }
        }
    }
}
