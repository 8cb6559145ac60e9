/*
 * Draws one full-width button per picker value. On tap it writes the value into the state for
 * field, resets the search through clearResults when the value changed, and closes the picker by
 * setting choosing to null. Every piece of state comes from the caller, so these must be the same
 * MutableState objects the screen reads.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * selection supplies the value currently applied for each dimension key; the three dimension
 * states receive the new pick.
 */
class TireDimensionValueItem(
    private val items: List<String>,
    private val selection: Map<String, String>,
    private val field: TireDimension,
    private val diameter: MutableState<String>,
    private val width: MutableState<String>,
    private val profile: MutableState<String>,
    private val submitted: MutableState<Map<String, String>>,
    private val results: MutableState<List<JSONObject>>,
    private val nextOffset: MutableIntState,
    private val hasMore: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val searchError: MutableState<Boolean>,
    private val searchJob: MutableState<Job?>,
    private val choosing: MutableState<TireDimension?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val value = items[index]
        // Picking a different value updates the filter and drops stale results; the picker closes either way.
        TextButton(onClick = {
            val current = selection[field.key].orEmpty()
            if (current != value) {
                // Only the state matching field is written; the other two keep their values. A
                // missing selection entry counts as empty text, so tapping a blank value with no
                // filter set changes nothing and only closes the picker.
                when (field) {
                    TireDimension.Diameter -> diameter.value = value
                    TireDimension.Width -> width.value = value
                    TireDimension.Profile -> profile.value = value
                }
                clearResults(searchJob, submitted, results, nextOffset, hasMore, loading, searchError)
            }
            choosing.value = null
        }, modifier = Modifier.fillMaxWidth()) {
            // Blank values show the fixed label instead of empty text.
            Text(value.ifBlank { "Любой" }, modifier = Modifier.fillMaxWidth())
        }
    }
}
