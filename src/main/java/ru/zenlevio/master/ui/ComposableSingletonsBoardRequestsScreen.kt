/*
 * Holds fixed composable content for the board requests screen: Russian text labels and a loading
 * indicator, each built once as an object field. Callers can pass the same instance on every
 * recomposition. The field's receiver type decides where it can be used: no receiver, a lazy list
 * item, or a row slot.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Lambda-константы экрана заявок (Material 3).
 */
internal object ComposableSingletonsBoardRequestsScreen {
    /**
     * Fields with no receiver fit any plain composable slot, and each renders only its label.
     */
    internal val lambdaNeg1630793111: @Composable () -> Unit =
        { Text(text = "Выкуп шин") }
    internal val lambdaNeg411677170: @Composable () -> Unit =
        { Text(text = "Срочная доставка") }
    internal val lambda415899289: @Composable () -> Unit =
        { Text(text = "Согласованная цена товара, ₽") }
    internal val lambda1798402576: @Composable () -> Unit =
        { Text(text = "Километры за КАД") }
    /**
     * fillParentMaxSize exists only in LazyItemScope, so this spinner item stretches to the list's
     * viewport and stays centred there.
     */
    internal val lambdaNeg490488095: @Composable LazyItemScope.() -> Unit =
        {
            Box(
                modifier = Modifier.fillParentMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        }
    /**
     * RowScope receivers match row-based content slots, such as Material 3 button content.
     */
    internal val lambdaNeg1773480314: @Composable RowScope.() -> Unit =
        { Text(text = "Назад") }
    internal val lambda1077875582: @Composable RowScope.() -> Unit =
        { Text(text = "Отменить заявку") }
    internal val lambdaNeg425346744: @Composable RowScope.() -> Unit =
        { Text(text = "Подтвердить") }
    internal val lambda1515906380: @Composable RowScope.() -> Unit =
        { Text(text = "Повторить проверку доступа к выкупу") }
    internal val lambda170152173: @Composable RowScope.() -> Unit =
        { Text(text = "Повторить") }
}
