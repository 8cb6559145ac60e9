/*
 * Builds the seller's "my products" screen: a section switcher, a filterable product list fetched
 * from ApiClient, and expandable rows with edit and delete actions. Categories load once, and each
 * category change fetches that category's attributes, which supply the dropdown filters. The
 * category, the filter map and the products list are shared Compose state, and loadProducts reads
 * the category and filters when its coroutine runs. Choosing a category reloads the list through
 * an effect, while choosing a filter value calls loadProducts directly. Editing a product swaps
 * the whole screen for AddProductScreen until its callbacks clear the edit target.
 */
package ru.zenlevio.master.ui

import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.zenlevio.master.network.ApiClient

/**
 * Holds all list state locally with remember, so it is rebuilt after a configuration change. Only
 * the chosen section uses rememberSaveable and survives one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyProductsScreen(
    token: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Products are kept as raw JSONObject items from the "products" array; rows read their fields
    // on demand.
    var products by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Each category is an (id, name) pair taken from the "categories" response.
    var categories by remember { mutableStateOf<List<Pair<Long, String>>>(emptyList()) }
    var selectedCategory by remember { mutableStateOf<Long?>(null) }
    var attributes by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Maps an attribute key to the chosen option; a missing key means any value for that
    // attribute.
    var filters by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var isLoading by remember { mutableStateOf(true) }
    var showFilters by remember { mutableStateOf(true) }
    // Holds the product being edited; while it is non-null the edit screen is shown instead of the
    // list.
    var editingProduct by remember { mutableStateOf<JSONObject?>(null) }
    var section by rememberSaveable { mutableStateOf(SellerSection.Products) }

    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    var loadJob by remember { mutableStateOf<Job?>(null) }

    // Reads the current category and filters when the coroutine starts; a newer call cancels the
    // one still in flight, so only the latest selection fills the list.
    fun loadProducts() {
        // A failed request only clears isLoading. The previous products list is left on screen.
        loadJob?.cancel()
        loadJob = scope.launch {
            isLoading = true
            val result = ApiClient.getMyProducts(token, selectedCategory, filters)
            isLoading = false
            if (result.isSuccess) {
                // A successful result with a null body is parsed as an empty object. That yields
                // no "products" array, so the list becomes empty.
                val resp = JSONObject(result.getOrNull() ?: "{}")
                val arr = resp.optJSONArray("products")
                val list = mutableListOf<JSONObject>()
                if (arr != null) for (i in 0 until arr.length()) list.add(arr.getJSONObject(i))
                products = list
            }
        }
    }

    // Runs once when the screen first enters composition: it fetches categories, then the product
    // list. A failed category fetch leaves the dropdown with only the "all" entry.
    LaunchedEffect(Unit) {
        val catResult = ApiClient.getCategories(token)
        if (catResult.isSuccess) {
            val resp = JSONObject(catResult.getOrNull()!!)
            val arr = resp.getJSONArray("categories")
            val cats = mutableListOf<Pair<Long, String>>()
            for (i in 0 until arr.length()) {
                val c = arr.getJSONObject(i)
                cats.add(c.getLong("id") to c.getString("name"))
            }
            categories = cats
        }
        loadProducts()
    }

    // Restarts whenever selectedCategory changes, including the first composition with null. Any
    // running attribute fetch is cancelled.
    LaunchedEffect(selectedCategory) {
        // Filter keys come from the previous category's attributes, so they are dropped before the
        // new category's list is requested.
        filters = emptyMap()
        if (selectedCategory == null) {
            attributes = emptyList()
            loadProducts()
            return@LaunchedEffect
        }
        // The `!!` is needed because a delegated state property cannot be smart-cast after the
        // null check above.
        val attrResult = ApiClient.getAttributes(selectedCategory!!)
        if (attrResult.isSuccess) {
            val resp = JSONObject(attrResult.getOrNull()!!)
            val arr = resp.getJSONArray("attributes")
            val attrs = mutableListOf<JSONObject>()
            for (i in 0 until arr.length()) attrs.add(arr.getJSONObject(i))
            attributes = attrs
        } else attributes = emptyList()
        loadProducts()
    }

    // Copies the state into a local so the null check smart-casts it for the call below.
    val editing = editingProduct
    if (editing != null) {
        // The back callback only leaves edit mode. The trailing lambda also reloads the list so
        // changes made in the editor appear.
        AddProductScreen(
            token = token,
            onBack = { editingProduct = null },
            modifier = modifier,
            product = editing
        ) {
            editingProduct = null
            loadProducts()
        }
        // Returning here keeps the Scaffold and list out of composition while editing. Their
        // remembered UI state, such as row expansion, is then discarded.
        return
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            Column {
                // The count is shown only in the Products section, where `products` is what the
                // list displays.
                TopAppBar(
                title = {
                    Text(
                        if (section == SellerSection.Products) "Мои товары (${products.size})"
                        else "Мои товары"
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack, content = MyProductsScreenContent.backIcon)
                }
            )
                Row(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // One chip per SellerSection value; clicking a chip only switches `section`,
                    // and the `when` below picks the content.
                    for (entry in SellerSection.entries) {
                        FilterChip(
                            selected = section == entry,
                            onClick = { section = entry },
                            label = { Text(entry.label) }
                        )
                    }
                }
            }
        }
    ) { padding ->
        when (section) {
            // Only the Products section uses this screen's filters and list. Every other section
            // is handed to SellerActivityList with the same token.
            SellerSection.Products -> {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The filter card is the first lazy item, so it scrolls away with the list.
                    item {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surface
                            )
                        ) {
                            Column {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 16.dp, vertical = 12.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text("Фильтр", fontWeight = FontWeight.Bold)
                                    IconButton(onClick = { showFilters = !showFilters }, content = MyProductsScreenContent.filterToggleIcon)
                                }
                                // Hiding the filters removes the dropdowns from composition, so
                                // their open/closed flags reset when they are shown again.
                                if (showFilters) {
                                    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                                        var catExp by remember { mutableStateOf(false) }
                                        OutlinedButton(
                                            onClick = { catExp = true },
                                            modifier = Modifier.fillMaxWidth()
                                        ) {
                                            // `find` returns null both for no category and for an
                                            // id missing from the loaded list, and both show "Все
                                            // категории".
                                            Text("Категория: ${categories.find { it.first == selectedCategory }?.second ?: "Все категории"}")
                                        }
                                        DropdownMenu(
                                            expanded = catExp,
                                            onDismissRequest = { catExp = false }
                                        ) {
                                            // Picking the first entry sets the category to null.
                                            // The selectedCategory effect then clears the filters
                                            // and reloads all products.
                                            DropdownMenuItem(text = MyProductsScreenContent.allCategoriesLabel, onClick = { selectedCategory = null; catExp = false })
                                            for (cat in categories) {
                                                DropdownMenuItem(
                                                    text = { Text(cat.second) },
                                                    onClick = { selectedCategory = cat.first; catExp = false }
                                                )
                                            }
                                        }
                                        // Only filterable attributes of type "select" get a
                                        // dropdown. optBoolean treats a missing "is_filterable" as
                                        // false.
                                        for (attr in attributes.filter { it.optBoolean("is_filterable") && it.optString("attr_type") == "select" }) {
                                            val key = attr.getString("key")
                                            val label = attr.getString("label")
                                            // Attributes without an "options" array are skipped,
                                            // and the check below also skips an empty one.
                                            val opts = attr.optJSONArray("options") ?: continue
                                            if (opts.length() > 0) {
                                                Spacer(Modifier.height(8.dp))
                                                // Each loop pass keeps its own remembered flag at
                                                // its position in composition, so every attribute
                                                // dropdown opens independently.
                                                var exp by remember { mutableStateOf(false) }
                                                // No entry in `filters` renders as "Любой".
                                                val sel = filters[key] ?: ""
                                                OutlinedButton(onClick = { exp = true }, modifier = Modifier.fillMaxWidth()) {
                                                    Text("$label: ${if (sel.isEmpty()) "Любой" else sel}")
                                                }
                                                DropdownMenu(expanded = exp, onDismissRequest = { exp = false }) {
                                                    // The first entry removes the key, so the next
                                                    // request no longer filters on this attribute.
                                                    DropdownMenuItem(text = MyProductsScreenContent.anyValueLabel, onClick = {
                                                        filters = filters.toMutableMap().apply { remove(key) }
                                                        exp = false
                                                        loadProducts()
                                                    })
                                                    for (i in 0 until opts.length()) {
                                                        val opt = opts.getString(i)
                                                        // For example, key "color" and option "red" turn {}
                                                        // into {"color": "red"}; loadProducts is then
                                                        // called, and its coroutine reads the new map.
                                                        DropdownMenuItem(text = { Text(opt) }, onClick = {
                                                            filters = filters.toMutableMap().apply { put(key, opt) }
                                                            exp = false
                                                            loadProducts()
                                                        })
                                                    }
                                                }
                                            }
                                        }
                                        Spacer(Modifier.height(12.dp))
                                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                            // Clears both values; the reload comes from the
                                            // selectedCategory effect, which restarts only when
                                            // the category actually changes.
                                            OutlinedButton(onClick = { selectedCategory = null; filters = emptyMap() }, modifier = Modifier.weight(1f), content = MyProductsScreenContent.resetLabel)
                                            // Re-runs the request with the current category and
                                            // filters unchanged.
                                            Button(onClick = { loadProducts() }, modifier = Modifier.weight(1f), content = MyProductsScreenContent.showLabel)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The loading and empty placeholders replace the rows, so stale products are
                    // not shown while a request is in flight.
                    if (isLoading) {
                        item(content = MyProductsScreenContent.loadingItem)
                    } else if (products.isEmpty()) {
                        item(content = MyProductsScreenContent.noProductsItem)
                    } else {
                        // Keying by product id keeps each row's expanded state with its product
                        // after a reload reorders or removes items. getLong throws if a product
                        // has no "id".
                        items(products, key = { it.getLong("id") }) { product ->
                            ProductRow(
                                product = product,
                                onEdit = { editingProduct = product },
                                onDelete = {
                                    scope.launch {
                                        // The id is read inside the coroutine from the row's
                                        // product object captured when the row was composed.
                                        val pid = product.getLong("id")
                                        val result = ApiClient.deleteProduct(token, pid)
                                        // Only 204 gives true; a refusal gives false.
                                        if (result.getOrNull() == true) {
                                            Toast.makeText(context, "Удалено", Toast.LENGTH_SHORT).show()
                                            // The deleted item disappears only after this reload
                                            // returns a new list; nothing is removed locally.
                                            loadProducts()
                                        } else {
                                            // Shows the failure's exception message, or a generic
                                            // text when the exception or its message is null.
                                            Toast.makeText(context, result.exceptionOrNull()?.message ?: "Ошибка удаления", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                            )
                        }
                    }
                }
            }
            else -> SellerActivityList(
                token = token,
                section = section,
                modifier = Modifier.padding(padding)
            )
        }
    }
}

/**
 * Shows one product as a card: title and price/stock always, and specs, description and the
 * edit/delete buttons only when expanded.
 */
@Composable
fun ProductRow(
    product: JSONObject,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // Expansion is per row and starts collapsed. The list's id keys keep it attached to the same
    // product.
    var expanded by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        product.optString("title"),
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                    // optDouble prints as a Double, so a price of 1500 shows as "1500.0 ₽". A
                    // missing price shows 0.0, and a missing stock shows 0.
                    Text(
                        "${product.optDouble("price", 0.0)} ₽ · Остаток: ${product.optInt("stock")}",
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                IconButton(onClick = { expanded = !expanded }, content = MyProductsScreenContent.rowExpandIcon)
            }
            if (expanded) {
                Spacer(Modifier.height(8.dp))
                Divider()
                Spacer(Modifier.height(8.dp))
                // optJSONObject gives null when "specs" is absent or not an object, and the block
                // below is then skipped.
                val specs = product.optJSONObject("specs")
                if (specs != null && specs.length() > 0) {
                    Text("Характеристики:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                    // Prints one "key: value" line per spec in the order the JSONObject's keys()
                    // iterator returns.
                    for (key in specs.keys()) {
                        Text("$key: ${specs.getString(key)}", style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(4.dp))
                }
                // optString returns an empty string for a missing description, so no description
                // line is drawn.
                val desc = product.optString("description")
                if (desc.isNotEmpty()) {
                    Text("Описание: $desc", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                }
                // Both buttons only forward to the callbacks. The screen decides what editing and
                // deleting do.
                Button(onClick = onEdit, modifier = Modifier.fillMaxWidth(), content = MyProductsScreenContent.editButtonContent)
                Button(
                    onClick = onDelete,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF87171)),
                    content = MyProductsScreenContent.deleteButtonContent
                )
            }
        }
    }
}
