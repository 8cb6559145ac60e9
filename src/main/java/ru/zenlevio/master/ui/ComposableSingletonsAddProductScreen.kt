/*
 * Holds fixed composable lambdas for the add-product screen's labels, icons and button contents.
 * Each is created once as a property of this object, so callers can pass the same instance rather
 * than building a new lambda. None takes parameters or captures state. The receiver type sets
 * where each one can be passed: plain lambdas for slots such as field labels, RowScope for
 * row-style content such as buttons, and LazyItemScope for content inside a lazy list item.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Shared stateless composable lambdas used by the add-product screen. */
internal object ComposableSingletonsAddProductScreen {
    /**
     * The content description is the text that accessibility services read for this arrow icon.
     */
    internal val `lambda$818502917`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Назад")
    }

    internal val `lambda$_1080956699`: @Composable () -> Unit = {
        Text(text = "Название *")
    }

    /**
     * The style is read from the current MaterialTheme, so this heading follows whichever theme
     * surrounds it during composition.
     */
    internal val `lambda$_1908728124`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Характеристики",
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val `lambda$589485869`: @Composable () -> Unit = {
        Text(text = "Короткое описание")
    }

    internal val `lambda$_790299444`: @Composable () -> Unit = {
        Text(text = "Полное описание")
    }

    internal val `lambda$_1903552505`: @Composable () -> Unit = {
        Text(text = "Цена ₽ *")
    }

    internal val `lambda$_167519248`: @Composable () -> Unit = {
        Text(text = "Остаток *")
    }

    /**
     * A null content description marks the icon as decorative, and the Text beside it gives the
     * label. Both are tinted black whatever the theme.
     */
    internal val `lambda$_2089862412`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            tint = Color.Black
        )
        Text(text = "Добавить фото", color = Color.Black)
    }

    internal val `lambda$_1966239316`: @Composable RowScope.() -> Unit = {
        Text(text = "Убрать новые фото")
    }

    internal val `lambda$_1932625957`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    internal val `lambda$907891572`: @Composable () -> Unit = {
        Text(text = "Выберите категорию")
    }

    internal val `lambda$1344193874`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /**
     * fillMaxWidth stretches the text across the whole row.
     */
    internal val `lambda$_1503272136`: @Composable RowScope.() -> Unit = {
        Text(text = "— Не выбрано —", modifier = Modifier.fillMaxWidth())
    }
}
