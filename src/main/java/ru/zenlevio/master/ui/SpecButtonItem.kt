/*
 * Renders one spec value as a full-width text button. Clicking it passes that value and
 * currentAttr to specSelectAction, along with the shared specs state and the dialog flag.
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

internal class SpecButtonItem(
    private val items: List<String>,
    private val specsState: MutableState<List<AttributeValue>>,
    private val currentAttr: AttributeField,
    private val showSpecDialogState: MutableState<Boolean>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val spec = items[index]
        // The handler is rebuilt only when specsState, currentAttr or spec changes.
        // showSpecDialogState stays as it was captured at the last rebuild.
        val onClick = remember(specsState, currentAttr, spec) {
            specSelectAction(specsState, currentAttr, spec, showSpecDialogState)
        }
        TextButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
        ) {
            SpecLabel(spec)
        }
    }
}

/** Выбор значения: заменяет значение этого атрибута и закрывает диалог. */
internal fun specSelectAction(
    specsState: MutableState<List<AttributeValue>>,
    currentAttr: AttributeField,
    spec: String,
    showSpecDialogState: MutableState<Boolean>,
): () -> Unit = {
    specsState.value = specsState.value.filter { it.key != currentAttr.key } + AttributeValue(currentAttr.key, spec)
    showSpecDialogState.value = false
}

@Composable
internal fun SpecLabel(spec: String) {
    Text(spec)
}
