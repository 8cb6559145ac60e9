/*
 * Holds eleven fixed pieces of composable UI content for a product list screen: a back arrow icon,
 * dropdown arrow icons, filter labels, reset and show labels, a loading spinner row, an
 * empty-result message row, and edit and delete labels with icons. Each piece is built once, when
 * the object is first initialized, and stored in a private field. The matching getter returns that
 * same stored lambda on every call, so callers get a stable reference across recompositions
 * instead of a new lambda each time.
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
object ComposableSingletonsMyProductsScreen {
    /**
     * The content description gives accessibility services a spoken label for this icon, meaning
     * "Back".
     */
    @Suppress("ktlint:standard:backing-property-naming")
    private var `lambda-1` =
        @Composable {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "Назад",
            )
        }

    @Suppress("ktlint:standard:backing-property-naming")
    private var `lambda-2` =
        @Composable {
            // A null content description marks the icon as decorative, so accessibility services
            // skip it.
            Icon(
                imageVector = Icons.Default.ExpandMore,
                contentDescription = null,
            )
        }

    @Suppress("ktlint:standard:backing-property-naming")
    private var `lambda-3` = @Composable { Text("Все категории") }

    @Suppress("ktlint:standard:backing-property-naming")
    private var `lambda-4` = @Composable { Text("Любой") }

    /**
     * The RowScope receiver means this lambda can only be invoked inside a Row-like slot, such as
     * a Material3 button's content.
     */
    @Suppress("ktlint:standard:backing-property-naming")
    private var `lambda-5`: @Composable RowScope.() -> Unit = { Text("Сбросить") }

    @Suppress("ktlint:standard:backing-property-naming")
    private var `lambda-6`: @Composable RowScope.() -> Unit = { Text("Показать") }

    /**
     * The LazyItemScope receiver means this is meant to be placed as an item in a lazy list, here
     * a full-width centred spinner with 32 dp padding.
     */
    @Suppress("ktlint:standard:backing-property-naming")
    private var `lambda-7`: @Composable LazyItemScope.() -> Unit =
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
    @Suppress("ktlint:standard:backing-property-naming")
    private var `lambda-8`: @Composable LazyItemScope.() -> Unit =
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
     * Draws the same icon as lambda-2 but is a separate object, so each getter hands back its own
     * instance.
     */
    @Suppress("ktlint:standard:backing-property-naming")
    private var `lambda-9` =
        @Composable {
            Icon(
                Icons.Default.ExpandMore,
                contentDescription = null,
            )
        }

    /**
     * An 8 dp spacer separates the icon from its label.
     */
    @Suppress("ktlint:standard:backing-property-naming")
    private var `lambda-10`: @Composable RowScope.() -> Unit =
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
    @Suppress("ktlint:standard:backing-property-naming")
    private var `lambda-11`: @Composable RowScope.() -> Unit =
        {
            Icon(
                Icons.Default.Delete,
                contentDescription = null,
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text("Удалить")
        }

    /**
     * Each getter returns the stored field rather than building new content, so repeated calls
     * give back the identical lambda.
     */
    fun getLambda1() = `lambda-1`

    fun getLambda2() = `lambda-2`

    fun getLambda3() = `lambda-3`

    fun getLambda4() = `lambda-4`

    fun getLambda5() = `lambda-5`

    fun getLambda6() = `lambda-6`

    fun getLambda7() = `lambda-7`

    fun getLambda8() = `lambda-8`

    fun getLambda9() = `lambda-9`

    fun getLambda10() = `lambda-10`

    fun getLambda11() = `lambda-11`
}
