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
internal object AddProductScreenContent {
    /**
     * The content description is the text that accessibility services read for this arrow icon.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Назад")
    }

    internal val titleLabel: @Composable () -> Unit = {
        Text(text = "Название *")
    }

    /**
     * The style is read from the current MaterialTheme, so this heading follows whichever theme
     * surrounds it during composition.
     */
    internal val specsHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Характеристики",
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val shortDescriptionLabel: @Composable () -> Unit = {
        Text(text = "Короткое описание")
    }

    internal val descriptionLabel: @Composable () -> Unit = {
        Text(text = "Полное описание")
    }

    internal val priceLabel: @Composable () -> Unit = {
        Text(text = "Цена ₽ *")
    }

    internal val stockLabel: @Composable () -> Unit = {
        Text(text = "Остаток *")
    }

    /**
     * A null content description marks the icon as decorative, and the Text beside it gives the
     * label. Both are tinted black whatever the theme.
     */
    internal val addPhotoButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            tint = Color.Black
        )
        Text(text = "Добавить фото", color = Color.Black)
    }

    internal val removeNewPhotosLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Убрать новые фото")
    }

    internal val categoryCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    internal val chooseCategoryTitle: @Composable () -> Unit = {
        Text(text = "Выберите категорию")
    }

    internal val optionCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /**
     * fillMaxWidth stretches the text across the whole row.
     */
    internal val notSelectedOption: @Composable RowScope.() -> Unit = {
        Text(text = "— Не выбрано —", modifier = Modifier.fillMaxWidth())
    }
}
