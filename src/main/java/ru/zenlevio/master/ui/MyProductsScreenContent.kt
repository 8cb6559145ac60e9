/*
 * Holds eleven fixed pieces of composable UI content for a product list screen: a back arrow icon,
 * dropdown arrow icons, filter labels, reset and show labels, a loading spinner row, an
 * empty-result message row, and edit and delete labels with icons. Each piece is built once, when
 * the object is first initialized, and stored in a field that returns that same lambda on every
 * read, so callers get a stable reference across recompositions instead of a new lambda each time.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
object MyProductsScreenContent {
    /**
     * The content description gives accessibility services a spoken label for this icon, meaning
     * "Back".
     */
    val backIcon =
        @Composable {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "Назад",
            )
        }

    val filterToggleIcon =
        @Composable {
            // A null content description marks the icon as decorative, so accessibility services
            // skip it.
            Icon(
                imageVector = Icons.Default.ExpandMore,
                contentDescription = null,
            )
        }

    val allCategoriesLabel = @Composable { Text("Все категории") }

    val anyValueLabel = @Composable { Text("Любой") }

    /**
     * The RowScope receiver means this lambda can only be invoked inside a Row-like slot, such as
     * a Material3 button's content.
     */
    val resetLabel: @Composable RowScope.() -> Unit = { Text("Сбросить") }

    val showLabel: @Composable RowScope.() -> Unit = { Text("Показать") }

    /**
     * The LazyItemScope receiver means this is meant to be placed as an item in a lazy list, here
     * a full-width centred spinner with 32 dp padding.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit =
        {
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }

    /**
     * Uses the same full-width, 32 dp centred layout as the loading item, so the message sits
     * where the spinner was.
     */
    val noProductsItem: @Composable LazyItemScope.() -> Unit =
        {
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Товаров не найдено",
                    color = Color.Gray,
                )
            }
        }

    /**
     * Draws the same icon as filterToggleIcon but is a separate object, so each field holds its own
     * instance.
     */
    val rowExpandIcon =
        @Composable {
            Icon(
                Icons.Default.ExpandMore,
                contentDescription = null,
            )
        }

    /**
     * An 8 dp spacer separates the icon from its label.
     */
    val editButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                Icons.Outlined.Edit,
                contentDescription = null,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text("Редактировать")
        }

    /**
     * Uses a 4 dp gap, narrower than the 8 dp in the edit row.
     */
    val deleteButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                Icons.Default.Delete,
                contentDescription = null,
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text("Удалить")
        }
}
