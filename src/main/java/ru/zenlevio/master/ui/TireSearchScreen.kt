/*
 * Tire search: the master picks diameter, width and profile from the options of the board's
 * "shiny" category (ApiClient.getTireSearchOptions), searches (ApiClient.searchTires) and pages
 * through listing cards with "Показать ещё". Changing a dimension drops the shown results through
 * clearResults; nothing chosen searches without filters.
 */
package ru.zenlevio.master.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.zenlevio.master.network.ApiClient

/**
 * Every piece of search state lives in MutableState holders remembered inside TireSearchScreen,
 * and the same holders are handed to clearResults and to each TireDimensionValueItem, so a reset
 * from the picker, the reset button or a new search clears one shared set. A search clears old
 * state, freezes the non-blank picks into submitted, then loadPage appends pages using submitted
 * and nextOffset, so picker edits made afterwards do not change "show more" paging.
 * TireListingCard draws one result and loads its photo under Dispatchers.IO, keyed by the photo
 * path.
 */
private val tireLabels = TireSearchScreenContent

/** Загружает фото объявления; путь без хоста берётся от адреса API. */
internal fun loadTirePhoto(path: String): Bitmap? = runCatching {
    // A path starting with "/" is joined to the part of BASE_URL before its last "/api", so a base
    // "X/api" with path "/media/1.jpg" gives "X/media/1.jpg"; any other path is used as the whole
    // address. If BASE_URL has no "/api", substringBeforeLast returns it unchanged.
    val url = if (path.startsWith("/")) ApiClient.BASE_URL.substringBeforeLast("/api") + path else path
    val conn = ApiClient.openConnection(URL(url))
    // The connection is disconnected even when reading throws, and runCatching turns any failure,
    // including a malformed address, into a null result.
    try { conn.inputStream.use { BitmapFactory.decodeStream(it) } } finally { conn.disconnect() }
}.getOrNull()

/** Останавливает текущий поиск и сбрасывает показанные результаты. */
internal fun clearResults(
    searchJob: MutableState<Job?>,
    submitted: MutableState<Map<String, String>>,
    results: MutableState<List<JSONObject>>,
    nextOffset: MutableIntState,
    hasMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    searchError: MutableState<Boolean>,
) {
    // A coroutine cancelled while suspended never reaches its own loading reset, which is why
    // loading is forced back to false below.
    searchJob.value?.cancel()
    searchJob.value = null
    submitted.value = emptyMap()
    results.value = emptyList()
    // A zero offset makes the next loadPage request the first page again.
    nextOffset.intValue = 0
    hasMore.value = false
    loading.value = false
    searchError.value = false
}

@Composable
fun TireSearchScreen(token: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Coroutines launched from this scope are cancelled when TireSearchScreen leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // null means the options are still loading, a failed Result shows the retry message, and a
    // successful one maps each dimension key to its offered values.
    var options by remember { mutableStateOf<Result<Map<String, List<String>>>?>(null) }
    var optionsReload by remember { mutableIntStateOf(0) }
    val diameter = remember { mutableStateOf("") }
    val width = remember { mutableStateOf("") }
    val profile = remember { mutableStateOf("") }
    val submitted = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val results = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val nextOffset = remember { mutableIntStateOf(0) }
    val hasMore = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val searchError = remember { mutableStateOf(false) }
    val searchJob = remember { mutableStateOf<Job?>(null) }
    val choosing = remember { mutableStateOf<TireDimension?>(null) }

    // This runs on first composition and again each time the retry button bumps optionsReload;
    // options is not set back to null first, so the error stays visible until the new result
    // arrives.
    LaunchedEffect(optionsReload) { options = ApiClient.getTireSearchOptions() }

    // Rebuilt on every recomposition from the current picks; a key with nothing picked maps to an
    // empty string.
    val selection = mapOf(
        TireDimension.Diameter.key to diameter.value,
        TireDimension.Width.key to width.value,
        TireDimension.Profile.key to profile.value,
    )

    // filters are captured before launch, while nextOffset is read when the request starts; after
    // a first page of 20 items nextOffset is 20, so the next call asks from offset 20 with the
    // same filters.
    fun loadPage() {
        val filters = submitted.value
        loading.value = true
        searchError.value = false
        searchJob.value = scope.launch {
            ApiClient.searchTires(token, filters, nextOffset.intValue)
                .onSuccess { page ->
                    results.value = results.value + page.items
                    nextOffset.intValue += page.items.size
                    hasMore.value = page.hasMore
                }
                .onFailure { searchError.value = true }
            // Reached after success or failure, but not after cancellation.
            loading.value = false
        }
    }

    // The dialog stays open while choosing holds a dimension. The leading empty string gives a
    // "Любой" row that clears the filter, and a key missing from the options leaves only that row.
    choosing.value?.let { field ->
        val values = listOf("") + options?.getOrNull()?.get(field.key).orEmpty()
        AlertDialog(
            onDismissRequest = { choosing.value = null },
            title = { Text(field.label) },
            text = {
                LazyColumn {
                    // Each row gets its own TireDimensionValueItem, but all rows share the same
                    // state holders, so a tap writes straight into the screen's state.
                    items(values.size) { index ->
                        TireDimensionValueItem(
                            values, selection, field, diameter, width, profile, submitted, results,
                            nextOffset, hasMore, loading, searchError, searchJob, choosing
                        )(this, index)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { choosing.value = null }, content = tireLabels.closeLabel) }
        )
    }

    Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = tireLabels.backIcon)
            Box(Modifier.padding(start = 8.dp)) { tireLabels.title() }
        }
        when (val loaded = options) {
            null -> CircularProgressIndicator()
            else -> if (loaded.isFailure) {
                Text("Не удалось загрузить параметры поиска", color = MaterialTheme.colorScheme.error)
                Button(onClick = { optionsReload++ }, content = tireLabels.optionsRetryLabel)
            } else {
                for (field in TireDimension.entries) {
                    OutlinedButton(onClick = { choosing.value = field }, modifier = Modifier.fillMaxWidth()) {
                        // Shows the current pick for each dimension, or "Любой" when it is blank.
                        Text("${field.label}: ${selection[field.key].orEmpty().ifBlank { "Любой" }}")
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = {
                        diameter.value = ""
                        width.value = ""
                        profile.value = ""
                        clearResults(searchJob, submitted, results, nextOffset, hasMore, loading, searchError)
                    }, content = tireLabels.resetLabel)
                    // clearResults must run before submitted is set, because it empties submitted;
                    // picking only diameter "16" then submits just the diameter key with "16".
                    // Disabling the button while loading prevents a second concurrent search from
                    // starting.
                    Button(onClick = {
                        clearResults(searchJob, submitted, results, nextOffset, hasMore, loading, searchError)
                        submitted.value = selection.filterValues { it.isNotBlank() }
                        loadPage()
                    }, enabled = !loading.value, content = tireLabels.searchButtonContent)
                }
            }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val items = results.value
            // Rows are keyed by the JSON "id", falling back to the row index; LazyColumn rejects
            // duplicate keys, so two results sharing an id would fail.
            items(items.size, key = { items[it].optLong("id", it.toLong()) }) { index ->
                TireListingItem(items)(this, index)
            }
            when {
                // Branch order yields at most one footer: loading wins over the error, and the
                // error wins over "show more".
                loading.value -> item(content = tireLabels.loadingItem)
                searchError.value -> item {
                    Text("Не удалось выполнить поиск", color = MaterialTheme.colorScheme.error)
                    Button(onClick = { loadPage() }, content = tireLabels.searchRetryLabel)
                }
                // "Show more" reuses submitted and the advanced nextOffset, so it continues the
                // same query.
                hasMore.value -> item {
                    OutlinedButton(onClick = { loadPage() }, modifier = Modifier.fillMaxWidth(), content = tireLabels.showMoreLabel)
                }
                // searchJob stays set after a finished search until clearResults drops it.
                searchJob.value != null && items.isEmpty() -> item(content = tireLabels.noResults)
            }
        }
    }
}

/**
 * Карточка объявления о шинах: фото (или заглушка), название, размер, цена и продавец; «На карте»
 * при координатах объявления и ссылка на само объявление при его токене.
 */
@Composable
fun TireListingCard(item: JSONObject) {
    val context = LocalContext.current
    // The photo path is what TireListingPhotoUrl gives for index 0 of "photos" (an empty array
    // when the field is absent), falling back to the "photo" field when that result is blank.
    val photoUrl = TireListingPhotoUrl(item.optJSONArray("photos") ?: JSONArray())(0).ifBlank { item.optString("photo") }
    // Keying on photoUrl resets the bitmap to null when the path changes, so a reused card never
    // shows the previous listing's photo.
    var photo by remember(photoUrl) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(photoUrl) {
        // A blank path skips loading, and a failed load yields null; either way the "Нет фото"
        // placeholder stays.
        if (photoUrl.isNotBlank()) photo = withContext(Dispatchers.IO) { loadTirePhotoInBackground(photoUrl) }
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val bitmap = photo
            if (bitmap != null) {
                Image(
                    bitmap.asImageBitmap(), contentDescription = "Фото шины",
                    modifier = Modifier.fillMaxWidth().height(160.dp), contentScale = ContentScale.Crop
                )
            } else {
                Box(
                    Modifier.fillMaxWidth().height(160.dp).background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center
                ) { Text("Нет фото", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            Text(item.optString("title"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Blank parts are dropped before joining; size "205/55 R16", blank season and city
            // "Moscow" give "205/55 R16 · Moscow".
            Text(listOf(item.optString("tire_size"), item.optString("season"), item.optString("city")).filter { it.isNotBlank() }.joinToString(" · "))
            // Price is printed as a Double, so 4500 appears as "4500.0 ₽"; a missing price shows
            // 0.0 and a missing quantity shows 1.
            Text("${item.optDouble("price", 0.0)} ₽ · ${item.optInt("quantity", 1)} шт.")
            item.optString("seller_phone").takeIf { it.isNotBlank() }?.let { Text("Продавец: $it") }
            // The map button appears only when mapLink returns a non-null link for the two
            // coordinates.
            val map = mapLink(item.number("geo_lat"), item.number("geo_lng"))
            val itemToken = item.optString("item_token")
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (map != null) OutlinedButton(onClick = { openSellerLink(context, Intent.ACTION_VIEW, Uri.parse(map)) }, content = tireLabels.mapButtonContent)
                // The open-listing button is shown only when the listing has a non-blank
                // item_token.
                if (itemToken.isNotBlank()) IconButton(onClick = { openSellerLink(context, Intent.ACTION_VIEW, listingUri(itemToken)) }, content = tireLabels.openListingIcon)
            }
        }
    }
}
