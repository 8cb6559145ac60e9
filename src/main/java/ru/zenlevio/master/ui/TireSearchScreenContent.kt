/*
 * Holds fixed, state-free pieces of the tire search UI as composable lambdas in object fields, so
 * every read of a field yields the same lambda instance. Their receivers limit where they can run:
 * plain ones in any composable slot, RowScope ones only inside Row-based slots such as button
 * content, and LazyItemScope ones only as lazy list items.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Shared, state-free composable content used by the tire search screen. */
internal object TireSearchScreenContent {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and accessibility services announce
     * "Назад" as its label.
     */
    @JvmField
    val backIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "Назад"
        )
    }

    @JvmField
    val title: @Composable () -> Unit = {
        Text(text = "Поиск шины")
    }

    @JvmField
    val resetLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Text(text = "Сбросить")
    }

    /**
     * A null contentDescription marks the 18 dp icon as decorative, so only the text is announced;
     * the 8 dp spacer separates the icon from the text.
     */
    @JvmField
    val searchButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.Outlined.Search,
            contentDescription = null,
            modifier = androidx.compose.ui.Modifier.size(18.dp)
        )
        androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.width(8.dp))
        Text(text = "Найти шины")
    }

    @JvmField
    val searchRetryLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    @JvmField
    val closeLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    /**
     * Uses the same icon, spacer and text layout as the search button, but with a 6 dp gap.
     */
    @JvmField
    val mapButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.Outlined.Place,
            contentDescription = null,
            modifier = androidx.compose.ui.Modifier.size(18.dp)
        )
        androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.width(6.dp))
        Text(text = "На карте")
    }

    /**
     * A full-width box with 12 dp padding on every side centers a 24 dp spinner, so the row is 24
     * + 2 × 12 = 48 dp tall.
     */
    @JvmField
    val loadingItem: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
        androidx.compose.foundation.layout.Box(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .padding(12.dp),
            contentAlignment = androidx.compose.ui.Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = androidx.compose.ui.Modifier.size(24.dp)
            )
        }
    }

    @JvmField
    val openListingIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.AutoMirrored.Outlined.OpenInNew,
            contentDescription = "Открыть объявление"
        )
    }

    /**
     * Shows the same text as searchRetryLabel but is a separate field, so editing one label leaves
     * the other unchanged.
     */
    @JvmField
    val optionsRetryLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    @JvmField
    val showMoreLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Text(text = "Показать ещё")
    }

    /**
     * The LazyItemScope receiver means this message can only be emitted as a lazy list item.
     */
    @JvmField
    val noResults: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
        Text(text = "Шин с такими параметрами не найдено.")
    }
}
