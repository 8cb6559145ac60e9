/*
 * Loads a seller's price offers or delivery requests for the given token and shows them as a
 * pull-to-refresh list of cards. SellerActivityList keeps the list, loading and failure state per
 * token and section, and a LaunchedEffect fetches from ApiClient whenever reloadKey changes. Both
 * pull-to-refresh and the retry button reload by incrementing that key. Each JSONObject row is
 * drawn by SellerPriceOffer or SellerDelivery, and their dial and listing buttons go through
 * openSellerLink, which shows a toast when no app can handle the intent.
 */
package ru.zenlevio.master.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import org.json.JSONObject
import ru.zenlevio.master.R
import ru.zenlevio.master.network.ApiClient

/**
 * matches() is applied to the whole token, so "shop-42" passes while "shop-" or "shop-42x" does
 * not.
 */
private val shopToken = Regex("shop-[0-9]+")
private val russianLocale: Locale = Locale.forLanguageTag("ru-RU")
private val moscowZone: ZoneId = ZoneId.of("Europe/Moscow")
/**
 * Short localized date-time pattern in Russian conventions, used for delivery creation times.
 */
private val sellerDateFormat =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(russianLocale)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SellerActivityList(
    token: String,
    section: SellerSection,
    modifier: Modifier = Modifier,
) {
    // Keying remember on token and section resets all four states when either changes, so a new
    // section starts with entries null and shows the full progress indicator instead of the
    // refresh indicator.
    var entries by remember(token, section) { mutableStateOf<List<JSONObject>?>(null) }
    var loading by remember(token, section) { mutableStateOf(true) }
    var failed by remember(token, section) { mutableStateOf(false) }
    var reloadKey by remember(token, section) { mutableIntStateOf(0) }
    val isOffers = section == SellerSection.Offers

    // A change to reloadKey cancels any running fetch and starts a new one with the same token and
    // section.
    LaunchedEffect(token, section, reloadKey) {
        loading = true
        failed = false
        (
            if (isOffers) ApiClient.getSellerPriceOffers(token)
            else ApiClient.getSellerDeliveries(token)
        ).onSuccess {
            // On failure the previous entries are kept, so the error text appears above the rows
            // that were already loaded.
            entries = it
        }.onFailure { failed = true }
        loading = false
    }

    PullToRefreshBox(
        // The refresh indicator is only shown once a list is already on screen.
        isRefreshing = loading && entries != null,
        onRefresh = { if (!loading) reloadKey++ },
        modifier = modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The order of branches matters: a first load shows only the spinner, failure beats
            // the empty message, and the empty message needs a successful load that returned no
            // rows.
            when {
                loading && entries == null -> item { ProgressIndicator() }
                failed -> item {
                    Text(
                        if (isOffers) {
                            "Не удалось загрузить предложения."
                        } else {
                            "Не удалось загрузить доставки."
                        },
                        color = MaterialTheme.colorScheme.error,
                    )
                    TextButton(
                        onClick = { reloadKey++ },
                        content = { Text(stringResource(R.string.action_refresh)) },
                    )
                }

                entries != null && entries.orEmpty().isEmpty() -> item {
                    Text(
                        if (isOffers) {
                            "Предложений пока нет."
                        } else {
                            "Заявок на доставку пока нет."
                        },
                    )
                }
            }

            // Rows are appended after whichever status item was chosen; while entries is still
            // null nothing is added.
            val rows = entries.orEmpty()
            items(rows.size) {
                val row = rows[it]
                if (isOffers) SellerPriceOffer(row) else SellerDelivery(row)
            }
        }
    }
}

@Composable
private fun SellerPriceOffer(offer: JSONObject) {
    val context = LocalContext.current
    // Every non-digit is dropped, including a leading plus, which is added back when dialing;
    // "(12) 3-4" becomes "1234" and is dialed as "+1234".
    val phoneDigits = offer.optString("phone").filter { it in '0'..'9' }
    // Unknown or missing units leave the price without a suffix.
    val unitSuffix = when (offer.optString("price_unit")) {
        "piece" -> " за штуку"
        "set" -> " за комплект"
        else -> ""
    }
    // Missing or non-numeric amounts give null and hide the price line; "15000" is shown with
    // Russian digit grouping as "15 000".
    val amount = offer.optString("amount").toBigDecimalOrNull()?.let {
        NumberFormat.getNumberInstance(russianLocale).format(it)
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                offer.optString("item_title").ifBlank { "Товар" },
                style = MaterialTheme.typography.titleMedium,
            )
            if (amount != null) {
                Text(
                    "Предлагают $amount ₽$unitSuffix",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // The isNull check stops an explicit JSON null from being shown as the text "null",
            // which optString would return for it.
            if (!offer.isNull("details") && offer.optString("details").isNotBlank()) {
                Text(offer.optString("details"))
            }
            // Shows nothing unless item_token has the shop-number form.
            SellerListingLink(offer.optString("item_token"))
            if (phoneDigits.isNotBlank()) {
                OutlinedButton(
                    onClick = {
                        openSellerLink(
                            context = context,
                            action = Intent.ACTION_DIAL,
                            uri = Uri.fromParts("tel", "+$phoneDigits", null),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = { Text(stringResource(R.string.seller_offer_call)) },
                )
            }
        }
    }
}

@Composable
private fun SellerDelivery(delivery: JSONObject) {
    val reserved = delivery.optBoolean("reserved")
    val status = delivery.optString("status")
    // reserved takes precedence over status, so a reserved delivery with status "closed" still
    // reads as reserved.
    val state = when {
        reserved -> "Забронировано для доставки"
        status == "closed" -> "Доставка завершена"
        status == "cancelled" -> "Доставка отменена"
        else -> "Доставка оформлена"
    }
    // created_at must be an ISO date-time with offset; a missing or unparsable value gives null
    // and is left out of the details, otherwise it is shown in Moscow time.
    val created = runCatching {
        OffsetDateTime.parse(delivery.optString("created_at"))
            .atZoneSameInstant(moscowZone)
            .format(sellerDateFormat)
    }.getOrNull()
    // With id 15, quantity 2 and a valid date this gives "Заявка №15 · 2 шт. · <date>"; a quantity
    // of 0 or missing is omitted, and a missing id shows as 0.
    val details = listOfNotNull(
        "Заявка №${delivery.optLong("id")}",
        delivery.optInt("quantity").takeIf { it > 0 }?.let { "$it шт." },
        created,
    ).joinToString(" · ")
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                delivery.optString("item_title").ifBlank { "Товар" },
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                state,
                color = if (reserved) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.labelLarge,
            )
            Text(details, style = MaterialTheme.typography.bodyMedium)
            // The listing link is offered only for reserved deliveries.
            if (reserved) SellerListingLink(delivery.optString("item_token"))
        }
    }
}

@Composable
private fun SellerListingLink(token: String) {
    // Returning early renders no button for tokens that do not match shopToken.
    if (!shopToken.matches(token)) return
    val context = LocalContext.current
    val url = listingUri(token)
    TextButton(
        onClick = {
            openSellerLink(
                context = context,
                action = Intent.ACTION_VIEW,
                uri = url,
            )
        },
        content = { Text(stringResource(R.string.seller_offer_open)) },
    )
}

/** Индикатор загрузки на всю область списка. */
@Composable
private fun LazyItemScope.ProgressIndicator() = SellerActivityListContent.progressItem(this)

/**
 * Removing the "/api" suffix turns the API base into the site root, so links point to
 * /board/<token>/ on it.
 */
internal fun listingUri(token: String): Uri =
    Uri.parse("${"https://marketplace.example/api".removeSuffix("/api")}/board/$token/")

internal fun openSellerLink(
    context: Context,
    action: String,
    uri: Uri,
) {
    // Only a missing handler is caught; any other exception from startActivity still propagates.
    try {
        context.startActivity(Intent(action, uri))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "Нет приложения для открытия ссылки", Toast.LENGTH_SHORT).show()
    }
}
