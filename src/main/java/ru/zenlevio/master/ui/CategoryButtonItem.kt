/*
 * Renders one row of a category list as a full-width text button labelled with the row's name.
 * Clicking it runs categorySelectAction with the row's id and the four states shared with the
 * caller.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class CategoryButtonItem(
    private val items: List<Pair<Long, String>>,
    private val categoryIdState: MutableState<Long>,
    private val specsState: MutableState<List<AttributeValue>>,
    private val attributesState: MutableState<List<AttributeField>>,
    private val showCategoryDialogState: MutableState<Boolean>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Each item is an (id, name) pair, and an index outside the list throws.
        val (id, name) = items[index]
        // The handler is rebuilt only when categoryIdState, id or specsState changes.
        // attributesState and showCategoryDialogState stay as they were captured at the last
        // rebuild.
        val onClick = remember(categoryIdState, id, specsState) {
            categorySelectAction(id, categoryIdState, specsState, attributesState, showCategoryDialogState)
        }
        TextButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
        ) {
            CategoryLabel(name)
        }
    }
}

/** Выбор категории: смена категории сбрасывает атрибуты и значения, диалог закрывается. */
internal fun categorySelectAction(
    id: Long,
    categoryIdState: MutableState<Long>,
    specsState: MutableState<List<AttributeValue>>,
    attributesState: MutableState<List<AttributeField>>,
    showCategoryDialogState: MutableState<Boolean>,
): () -> Unit = {
    if (categoryIdState.value != id) {
        attributesState.value = emptyList()
        specsState.value = emptyList()
    }
    categoryIdState.value = id
    showCategoryDialogState.value = false
}

@Composable
internal fun CategoryLabel(name: String) {
    Text(name)
}
