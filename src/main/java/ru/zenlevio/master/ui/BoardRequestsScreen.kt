/*
 * Shows a board of work requests for a signed-in master, switching between urgent delivery
 * requests and tire buyout requests with filter chips and pull-to-refresh. Each list is loaded by
 * its own LaunchedEffect through ApiClient, keyed on the token and a refresh counter, so bumping a
 * counter reloads that list. Delivery cards move a request along the status chain in deliverySteps
 * with ApiClient.updateBoardDelivery, then bump the delivery counter so the reloaded item resets
 * the card's state. Buyout cards only display details, map links and photo links. Every link is
 * handed to another app by RequestLink.
 */
package ru.zenlevio.master.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.zenlevio.master.network.ApiClient

/**
 * Keyed by the request's current status. Each entry holds the instruction shown on the card, the
 * status its main button moves the request to, and the button's text. A status with no entry, such
 * as closed or cancelled, gets no main button and shows its raw status string instead.
 */
private val deliverySteps = mapOf(
    "new" to DeliveryStep("Новая заявка", "taken", "Взять заявку"),
    "taken" to DeliveryStep("Позвоните покупателю и согласуйте стоимость", "agreed", "Сумма согласована"),
    "agreed" to DeliveryStep(
        "Созвонитесь с продавцом, проверьте товар и согласуйте замечания с покупателем",
        "picked_up",
        "Товар забран",
    ),
    "picked_up" to DeliveryStep("Получите полную оплату по СБП до установки", "paid", "Полная оплата получена"),
    "paid" to DeliveryStep("Оплата подтверждена", "installed", "Установка завершена"),
    "installed" to DeliveryStep("Переведите деньги продавцу", "closed", "Выплата продавцу выполнена"),
)

/**
 * DeliveryRequestCard matches the whole string against this. It accepts up to nine integer digits
 * with an optional dot or comma and up to two decimals, or a bare separator with one or two
 * decimals. "1500", "1500,5", "12." and ".5" match, while an empty string, "1,234" or a ten-digit
 * number do not.
 */
private val deliveryAmountPattern = Regex("[0-9]{1,9}([.,][0-9]{0,2})?|[.,][0-9]{1,2}")
/**
 * Only a single file name under the buyout uploads folder passes: letters, digits, underscore, dot
 * and hyphen, with no further slash, query or host.
 */
private val buyoutPhotoPath = Regex("/uploads/buyout/[a-zA-Z0-9_.-]+")

/**
 * Display names for buyout statuses; any other status is shown as it arrives.
 */
private val buyoutStatuses = mapOf(
    "new" to "Новая",
    "reviewing" to "На рассмотрении",
    "offered" to "Предложена цена",
    "accepted" to "Клиент согласен",
)

/**
 * Base for relative photo paths and listing links, made by stripping the trailing "/api" from the
 * API address.
 */
private val siteOrigin = "https://shop.example/api".removeSuffix("/api")

/**
 * Owns both lists and their loading and error flags; the chips, spinner, messages and list items
 * below are all derived from whichever list is active.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BoardRequestsScreen(token: String) {
    // A null list means nothing has loaded yet. Keying on token drops every list, flag and counter
    // here when the token changes.
    var deliveries by remember(token) { mutableStateOf<List<JSONObject>?>(null) }
    var buyout by remember(token) { mutableStateOf<List<JSONObject>?>(null) }
    var deliveryError by remember(token) { mutableStateOf(false) }
    var buyoutError by remember(token) { mutableStateOf(false) }
    var deliveryLoading by remember(token) { mutableStateOf(true) }
    var buyoutLoading by remember(token) { mutableStateOf(true) }
    // The counters are only effect keys: incrementing one cancels and restarts the matching
    // LaunchedEffect below.
    var deliveryRefresh by remember(token) { mutableIntStateOf(0) }
    var buyoutRefresh by remember(token) { mutableIntStateOf(0) }
    // Saved across configuration changes and not keyed on the token; it is honoured only while the
    // buyout list is non-null.
    var showBuyout by rememberSaveable { mutableStateOf(false) }

    // On failure the previous list is kept, so stale entries stay listed under the error message.
    LaunchedEffect(token, deliveryRefresh) {
        deliveryLoading = true
        deliveryError = false
        ApiClient.getBoardDeliveries(token)
            .onSuccess { deliveries = it }
            .onFailure { deliveryError = true }
        // Reached after success or failure, so the spinner and pull indicator stop once the call
        // returns.
        deliveryLoading = false
    }

    LaunchedEffect(token, buyoutRefresh) {
        buyoutLoading = true
        buyoutError = false
        // A successful null result leaves buyout null, which hides its chip and switches the view
        // back to deliveries.
        ApiClient.getBuyoutRequests(token)
            .onSuccess { buyout = it; if (it == null) showBuyout = false }
            .onFailure { buyoutError = true }
        buyoutLoading = false
    }

    // Example: a saved showBuyout of true with buyout still null shows deliveries and selects the
    // first chip.
    val showingBuyout = showBuyout && buyout != null
    val activeList = if (showingBuyout) buyout else deliveries
    val refreshing = if (showingBuyout) buyoutLoading else deliveryLoading
    val failed = if (showingBuyout) buyoutError else deliveryError

    // Reloads only the buyout list while it is shown, otherwise both lists.
    fun refresh() {
        if (showingBuyout) {
            buyoutRefresh++
        } else {
            // Reloading buyout from the delivery tab lets its chip appear after an earlier failure
            // or null result.
            deliveryRefresh++
            buyoutRefresh++
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilterChip(
                selected = !showingBuyout,
                onClick = { showBuyout = false },
                label = { Text("Доставки") },
            )
            if (buyout != null) {
                FilterChip(
                    selected = showingBuyout,
                    onClick = { showBuyout = true },
                    label = { Text("Выкуп шин") },
                )
            }
        }
        // The pull indicator only covers reloads of a list already on screen; the first load uses
        // the spinner item instead. Pulls during a load are ignored, since bumping a counter then
        // would cancel and restart the running request.
        PullToRefreshBox(
            isRefreshing = refreshing && activeList != null,
            onRefresh = {
                if (!refreshing) {
                    refresh()
                }
            },
            modifier = Modifier.fillMaxSize(),
        ) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Shown only on the first load, when there is no list yet to keep on screen.
            if (refreshing && activeList == null) item { CircularProgressIndicator() }
            // An error takes precedence over the empty message, which needs a loaded list with
            // zero entries.
            if (failed) {
                item {
                    Text("Не удалось загрузить заявки.", color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { refresh() }) { Text("Повторить") }
                }
            } else if (activeList != null && activeList.isEmpty()) {
                item {
                    Text(if (showingBuyout) "Открытых заявок на выкуп пока нет." else "Заявок на срочную доставку пока нет.")
                }
            }
            val entries = activeList.orEmpty()
            // Keys mix the tab with the id, so a delivery and a buyout request sharing an id never
            // collide; getLong throws if an entry lacks a numeric id. A delivery card's update
            // reloads only the delivery list.
            items(entries, key = { "$showingBuyout-${it.getLong("id")}" }) { item ->
                if (showingBuyout) BuyoutRequestCard(item) else DeliveryRequestCard(token, item) { deliveryRefresh++ }
            }
            // After a failed buyout load, this offers a retry from the delivery tab, where the
            // buyout error is otherwise not shown.
            if (buyoutError && !showingBuyout) item {
                TextButton(onClick = { buyoutRefresh++ }) { Text("Повторить загрузку выкупа") }
            }
        }
    }
    }
}

/**
 * Renders one delivery request: current step, contacts, map and listing links and totals, plus
 * price and kilometre fields for the steps leading to agreed or picked_up. Its button sends the
 * next status through ApiClient.updateBoardDelivery, while paid, closed and cancelled first pass a
 * confirmation dialog. Success calls onUpdated so the list reloads and the item returns with its
 * new status.
 */
@Composable
internal fun DeliveryRequestCard(token: String, item: JSONObject, onUpdated: () -> Unit) {
    val id = item.getLong("id")
    val status = item.getString("status")
    val step = deliverySteps[status]
    val quantity = item.optInt("quantity")
    val loadedGoodsTotal = item.number("goods_total")
    // True only for statuses taken and agreed; an unknown status gives a null next, which is not
    // in the set.
    val canFill = step?.next in setOf("agreed", "picked_up")
    // Prefers the loaded goods_total, otherwise unit price times quantity, e.g. 4500.0 × 4 =
    // 18000.0.
    val defaultGoods = loadedGoodsTotal ?: item.number("unit_price")?.times(quantity)
    // The default is printed without trailing zeros or exponent: 18000.0 becomes "18000" and
    // 1500.50 becomes "1500.5". Keying on id and status resets the field when the reloaded item
    // comes back in another status.
    var goods by rememberSaveable(id, status) {
        mutableStateOf(defaultGoods?.let { BigDecimal.valueOf(it).stripTrailingZeros().toPlainString().orEmpty() }.orEmpty())
    }
    // optInt gives 0 when extra_km is absent, so the field starts at "0".
    var extraKm by rememberSaveable(id, status) { mutableStateOf(item.optInt("extra_km").toString()) }
    // The update flags are keyed the same way. After a successful save, updatedLocally keeps every
    // control disabled until the item reloads with a different status, which discards these
    // values. A non-null requestedStatus opens the dialog below.
    var requestedStatus by remember(id, status) { mutableStateOf<String?>(null) }
    var updating by remember(id, status) { mutableStateOf(false) }
    var updatedLocally by remember(id, status) { mutableStateOf(false) }
    var updateError by remember(id, status) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // A comma is turned into a dot, so "1500,5" gives 1500.5. The range check rejects inputs the
    // pattern lets through, such as "999999999.5". A null here disables the main button while the
    // fields are shown.
    val goodsParsed = goods.takeIf(deliveryAmountPattern::matches)
        ?.replace(',', '.')
        ?.toDoubleOrNull()
        ?.takeIf { it in 0.0..999_999_999.0 }
    // Whole kilometres from 0 to 2000; blank or out-of-range input gives null.
    val extraKmParsed = extraKm.toIntOrNull()?.takeIf { it in 0..2000 }

    // The targets set here are paid or closed from the main button and cancelled from the cancel
    // button; the title picks the question for each.
    requestedStatus?.let { target ->
        AlertDialog(
            onDismissRequest = { requestedStatus = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!updating && !updatedLocally) {
                            // Together with the guard above, this blocks a second tap from sending
                            // a second request; clearing requestedStatus closes the dialog.
                            updating = true
                            requestedStatus = null
                            updateError = null
                            scope.launch {
                                // Goods and kilometres are sent only with agreed or picked_up
                                // targets; any other target sends nulls.
                                val updateGoods = target == "agreed" || target == "picked_up"
                                val result = ApiClient.updateBoardDelivery(
                                    token,
                                    id,
                                    target,
                                    if (updateGoods) goodsParsed else null,
                                    if (updateGoods) extraKmParsed else null,
                                )
                                // Cleared before the result is handled, so a failure re-enables
                                // the controls next to the error message.
                                updating = false
                                result.fold(
                                    onSuccess = { updatedLocally = true; onUpdated() },
                                    onFailure = { updateError = it.message ?: "Не удалось обновить заявку." },
                                )
                            }
                        }
                    }
                ) { Text("Понятно, продолжить") }
            },
            dismissButton = { TextButton(onClick = { requestedStatus = null }) { Text("Не сейчас") } },
            title = {
                Text(
                    when (target) {
                        "paid" -> "Полная сумма поступила по СБП?"
                        "closed" -> "Деньги уже переведены продавцу?"
                        else -> "Отменить заявку на доставку?"
                    }
                )
            },
        )
    }

    // clean turns JSON null into "", so ifBlank covers missing, null and blank titles.
    RequestCard(
        title = item.clean("item_title").ifBlank { "Срочная доставка" },
        subtitle = "Заявка №$id · $quantity шт.",
    ) {
        Text(step?.instruction ?: status, color = MaterialTheme.colorScheme.primary)
        val itemToken = item.clean("item_token")
        if (itemToken.isNotBlank()) {
            // Uri.encode keeps the token inside one path segment even if it holds slashes or
            // question marks.
            RequestLink("Открыть объявление", "$siteOrigin/board/${Uri.encode(itemToken)}")
        }
        // Only a site-relative path or an http or https address becomes a link; see
        // approvedPhotoUrl.
        approvedPhotoUrl(item.clean("item_photo"))?.let { RequestLink("Фото товара", it, Icons.Outlined.Photo) }
        ContactAction("Покупатель", item.clean("buyer_phone"), item.clean("address"))
        MapAction("Точка доставки", item.number("buyer_lat"), item.number("buyer_lon"))
        ContactAction("Продавец", item.clean("seller_phone"), item.clean("pickup_area"))
        MapAction("Точка самовывоза", item.number("pickup_lat"), item.number("pickup_lon"))
        // Appears only when the server sent a total, which is shown as received. The goods line,
        // the fixed 5 000 ₽ service and the 100 ₽ per kilometre line are printed beside it, not
        // summed here.
        item.number("total")?.let { total ->
            Text("Товар: ${rubles(loadedGoodsTotal ?: 0.0)} · Услуга: 5 000 ₽")
            // Example: extra_km 12 shows 1 200 ₽.
            Text("Выезд за КАД: ${rubles(item.optInt("extra_km") * 100.0)}")
            Text("Итого: ${rubles(total)}", style = MaterialTheme.typography.titleMedium)
        }
        if (canFill) {
            OutlinedTextField(
                value = goods,
                onValueChange = { goods = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !updating && !updatedLocally,
                label = { Text("Итоговая цена товара, ₽") },
                isError = goods.isNotBlank() && goodsParsed == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            OutlinedTextField(
                value = extraKm,
                onValueChange = { extraKm = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !updating && !updatedLocally,
                label = { Text("Выезд за КАД, км") },
                isError = extraKm.isNotBlank() && extraKmParsed == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            if (goodsParsed != null && extraKmParsed != null) {
                // Live preview with the same formula: goods 18000 and 12 km give 18000 + 5000 +
                // 1200 = 24 200 ₽.
                Text("Итого к оплате: ${rubles(goodsParsed + 5_000 + extraKmParsed * 100.0)}")
            }
        }
        updateError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Enabled only when no update is running or saved and, on the price-filling steps, both
        // fields parse. Paid and closed only open the dialog; every other next status is sent at
        // once.
        step?.let { current ->
            Button(
                onClick = {
                    if (current.next == "paid" || current.next == "closed") {
                        requestedStatus = current.next
                    } else if (!updating && !updatedLocally) {
                        updating = true
                        requestedStatus = null
                        updateError = null
                        scope.launch {
                            val updateGoods = current.next == "agreed" || current.next == "picked_up"
                            val result = ApiClient.updateBoardDelivery(
                                token,
                                id,
                                current.next,
                                if (updateGoods) goodsParsed else null,
                                if (updateGoods) extraKmParsed else null,
                            )
                            updating = false
                            result.fold(
                                onSuccess = { updatedLocally = true; onUpdated() },
                                onFailure = { updateError = it.message ?: "Не удалось обновить заявку." },
                            )
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !updating && !updatedLocally && (!canFill || (goodsParsed != null && extraKmParsed != null)),
            ) {
                // After success the label reads "Сохранено" until the list reloads with the new
                // status.
                if (updating) CircularProgressIndicator(Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary)
                else Text(if (updatedLocally) "Сохранено" else current.label)
            }
        }
        // Cancellation is offered only from these three statuses and always goes through the
        // dialog.
        if (status in setOf("taken", "agreed", "picked_up")) {
            TextButton(
                onClick = { requestedStatus = "cancelled" },
                enabled = !updating && !updatedLocally,
            ) { Text("Отменить заявку") }
        }
    }
}

/**
 * Read-only card for a tire buyout request: size and brand as title, status name, tread depth,
 * expected price, client contact, map link, comment and photo links.
 */
@Composable
internal fun BuyoutRequestCard(item: JSONObject) {
    // Blank parts are dropped so a missing size or brand leaves no stray space; both blank falls
    // back to the generic title.
    val title = listOf(item.clean("tire_size"), item.clean("tire_brand"))
        .filter { it.isNotBlank() }
        .joinToString(" ")
    val status = item.clean("status")
    RequestCard(
        title = title.ifBlank { "Оценка колёс" },
        subtitle = "Заявка ${item.clean("request_number")} · ${item.optInt("quantity")} шт.",
    ) {
        Text(buyoutStatuses[status] ?: status, color = MaterialTheme.colorScheme.primary)
        item.clean("tread_depth").takeIf { it.isNotBlank() }?.let { Text("Протектор: $it мм") }
        // Zero, negative or missing prices are hidden.
        item.number("price_expected").takeIf { it != null && it > 0 }?.let { Text("Ожидаемая цена: ${rubles(it)}") }
        ContactAction(item.clean("client_name").ifBlank { "Клиент" }, item.clean("client_phone"), item.clean("address"))
        // Coordinates win over geo_link, which is used only if it is an http or https address.
        MapAction("Точка клиента", item.number("geo_lat"), item.number("geo_lng"), item.clean("geo_link"))
        item.clean("comment").takeIf { it.isNotBlank() }?.let { Text(it) }
        val photos = item.optJSONArray("photos")
        // Non-matching entries are skipped before numbering, so labels stay consecutive: three
        // entries whose second is a full web address give "Фото колёс 1" and "Фото колёс 2".
        if (photos != null) {
            (0 until photos.length())
                .map { photos.optString(it) }
                .filter(buyoutPhotoPath::matches)
                .forEachIndexed { index, path ->
                    RequestLink("Фото колёс ${index + 1}", siteOrigin + path, Icons.Outlined.Photo)
                }
        }
    }
}

/**
 * Shared card frame: title, muted subtitle, then the caller's content in the same column with 8 dp
 * spacing.
 */
@Composable
private fun RequestCard(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            content()
        }
    }
}

@Composable
private fun ContactAction(name: String, phone: String, location: String) {
    // Renders nothing when both phone and location are blank.
    if (phone.isBlank() && location.isBlank()) return
    if (location.isNotBlank()) Text("$name: $location")
    // Only digits are kept and a plus is prefixed: "+7 (900) 000-00-00" dials tel:+79000000000,
    // while the label shows the phone as received. A phone with no digits gets no link.
    val digits = phone.filter { it in '0'..'9' }
    if (digits.isNotEmpty()) RequestLink("$name: $phone", "tel:+$digits", Icons.Outlined.Call)
}

/**
 * Shows a Yandex Maps link from in-range coordinates, else the fallback if it is a web address,
 * else nothing.
 */
@Composable
private fun MapAction(label: String, lat: Double?, lon: Double?, fallbackLink: String = "") {
    val link = mapLink(lat, lon) ?: fallbackLink.takeIf { it.isWebUrl() }
    link?.let { RequestLink(label, it, Icons.Outlined.Place) }
}

/**
 * Both values must be present, with latitude in −90..90 and longitude in −180..180. The link puts
 * longitude first: lat 59.9 and lon 30.3 give pt=30.3,59.9.
 */
internal fun mapLink(lat: Double?, lon: Double?): String? =
    if (lat != null && lon != null && lat in -90.0..90.0 && lon in -180.0..180.0) "https://yandex.ru/maps/?pt=$lon,$lat&z=16" else null

@Composable
private fun RequestLink(label: String, link: String, icon: ImageVector? = null) {
    val context = androidx.compose.ui.platform.LocalContext.current
    TextButton(
        onClick = {
            try {
                val uri = Uri.parse(link)
                // tel links open the dialer with the number filled in rather than placing a call;
                // everything else goes out as a view intent.
                context.startActivity(Intent(if (uri.scheme == "tel") Intent.ACTION_DIAL else Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                // Thrown when no installed app handles the intent; the user sees a short toast
                // instead.
                Toast.makeText(context, "Нет приложения для открытия ссылки", Toast.LENGTH_SHORT).show()
            }
        }
    ) {
        icon?.let { Icon(it, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)) }
        Text(label)
    }
}

/**
 * Uri.parse does not validate, so a string counts as a web address only with an http or https
 * scheme and a non-blank host.
 */
private fun String.isWebUrl(): Boolean {
    val uri = Uri.parse(this)
    return (uri.scheme == "https" || uri.scheme == "http") && !uri.host.isNullOrBlank()
}

/**
 * Returns an openable photo link or null; a blank value matches neither case.
 */
private fun approvedPhotoUrl(value: String): String? = when {
    // A path starting with exactly one slash and holding no backslash is joined to siteOrigin.
    value.startsWith("/") && !value.startsWith("//") && '\\' !in value -> siteOrigin + value
    value.isWebUrl() -> value
    else -> null
}

/**
 * optString returns the text "null" for a JSON null, so isNull is checked first; a missing key
 * gives "".
 */
private fun JSONObject.clean(name: String): String = if (isNull(name)) "" else optString(name)

// Missing or non-numeric values come back from optDouble as NaN and are dropped.
internal fun JSONObject.number(name: String): Double? = optDouble(name).takeIf { it.isFinite() }

/**
 * Russian grouping and comma decimals with up to three fraction digits: 24200.0 gives "24 200 ₽"
 * and 1500.5 gives "1 500,5 ₽".
 */
private fun rubles(value: Double): String =
    NumberFormat.getNumberInstance(Locale.forLanguageTag("ru-RU")).format(value) + " ₽"
