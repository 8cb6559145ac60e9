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
internal object BoardRequestsScreenContent {
    /**
     * Fields with no receiver fit any plain composable slot, and each renders only its label.
     */
    internal val buyoutChipLabel: @Composable () -> Unit =
        { Text(text = "Выкуп шин") }
    internal val urgentDeliveryLabel: @Composable () -> Unit =
        { Text(text = "Срочная доставка") }
    internal val agreedPriceLabel: @Composable () -> Unit =
        { Text(text = "Согласованная цена товара, ₽") }
    internal val extraKmLabel: @Composable () -> Unit =
        { Text(text = "Километры за КАД") }
    /**
     * fillParentMaxSize exists only in LazyItemScope, so this spinner item stretches to the list's
     * viewport and stays centred there.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit =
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
    internal val backLabel: @Composable RowScope.() -> Unit =
        { Text(text = "Назад") }
    internal val cancelRequestLabel: @Composable RowScope.() -> Unit =
        { Text(text = "Отменить заявку") }
    internal val confirmLabel: @Composable RowScope.() -> Unit =
        { Text(text = "Подтвердить") }
    internal val retryBuyoutAccessLabel: @Composable RowScope.() -> Unit =
        { Text(text = "Повторить проверку доступа к выкупу") }
    internal val retryLabel: @Composable RowScope.() -> Unit =
        { Text(text = "Повторить") }
}
