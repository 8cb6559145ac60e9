/*
 * Renders one row of the products list as a lazy-list item content function. The row's JSONObject
 * is looked up by index and handed to ProductRow with edit and delete callbacks. Editing passes
 * the item and the shared editingProduct state to setEditingProduct. Deleting calls the API inside
 * coroutineScope. On success it gives loadProducts the same loading, category, filter and products
 * states the screen holds, so the reload uses the current selection.
 */
package ru.zenlevio.master.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.zenlevio.master.network.ApiClient

class MyProductsItemContent(
    private val items: List<*>,
    private val coroutineScope: CoroutineScope,
    private val token: String,
    private val context: Context,
    private val editingProduct: MutableState<JSONObject?>,
    private val isLoading: MutableState<Boolean>,
    private val selectedCategory: MutableState<Long?>,
    private val selectedFilters: MutableState<Map<String, String>>,
    private val products: MutableState<List<JSONObject>>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Every element is expected to be a JSONObject; any other type throws ClassCastException
        // here.
        val item = items[index] as JSONObject
        // Keyed on item, so the callback is rebuilt only when this row's product object changes.
        val onEdit: () -> Unit = remember(item) { { setEditingProduct(editingProduct, item) } }
        // Deletes the product, then reloads the list and confirms with a toast.
        val onDelete: () -> Unit = remember(coroutineScope, token, item, context) {
            {
                coroutineScope.launch {
                    // getLong throws JSONException when the product has no numeric id. Only a
                    // confirmed delete leads to the reload and the toast; a failed or refused one
                    // shows an error.
                    ApiClient.deleteProduct(token, item.getLong("id"))
                        .mapCatching { check(it) { "Ошибка удаления" } }
                        .onSuccess {
                            loadProducts(
                                coroutineScope,
                                token,
                                isLoading,
                                selectedCategory,
                                selectedFilters,
                                products,
                            )
                            Toast.makeText(context, "Удалено", Toast.LENGTH_SHORT).show()
                        }
                        .onFailure { Toast.makeText(context, it.message ?: "Ошибка удаления", Toast.LENGTH_SHORT).show() }
                }
            }
        }
        ProductRow(
            product = item,
            onEdit = onEdit,
            onDelete = onDelete,
        )
    }
}

internal fun setEditingProduct(editingProduct: MutableState<JSONObject?>, item: JSONObject) {
    editingProduct.value = item
}

/** Загружает товары мастера с выбранной категорией и фильтрами; при ошибке список не меняется. */
internal fun loadProducts(
    coroutineScope: CoroutineScope,
    token: String,
    isLoading: MutableState<Boolean>,
    selectedCategory: MutableState<Long?>,
    selectedFilters: MutableState<Map<String, String>>,
    products: MutableState<List<JSONObject>>,
) {
    coroutineScope.launch {
        isLoading.value = true
        val result = ApiClient.getMyProducts(token, selectedCategory.value, selectedFilters.value)
        isLoading.value = false
        result.onSuccess { body ->
            val arr = JSONObject(body).optJSONArray("products")
            products.value = if (arr == null) emptyList() else List(arr.length()) { arr.getJSONObject(it) }
        }
    }
}
