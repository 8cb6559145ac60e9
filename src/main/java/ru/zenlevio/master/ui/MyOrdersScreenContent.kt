/*
 * Holds fixed Compose content blocks for the orders screen: button labels, empty-list messages, a
 * payment confirmation question, field labels and icon rows. Each block is created once when the
 * object initializes and is reused wherever it is referenced. None takes parameters or reads
 * state, so each block always draws the same thing.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Place
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object MyOrdersScreenContent {
    /**
     * The RowScope receiver fits row-based slots such as a material3 Button's content; this block
     * and two others draw the same "Retry" label but are separate values.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Повторить")
    }

    internal val listRetryLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Повторить")
    }

    /**
     * The LazyItemScope receiver means this block can only run inside a lazy list item, here as a
     * "no completed orders yet" message.
     */
    internal val noDoneOrders: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text("Выполненных заказов пока нет.")
    }

    internal val noActiveOrders: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text("Заказов в работе пока нет.")
    }

    /**
     * The "Call" content description gives screen readers a label, since the icon has no visible
     * text.
     */
    internal val callIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            Icons.Default.Phone,
            contentDescription = "Позвонить"
        )
    }

    /**
     * The icon has a null description because the "Route" text after the 6 dp gap already names
     * the action; the 18 dp size keeps the icon close to text height.
     */
    internal val routeButtonContent: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Icon(
            Icons.Default.Place,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        androidx.compose.material3.Text("Маршрут")
    }

    internal val sendToMaxLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Отправить в MAX")
    }

    internal val completeOrderLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Завершить заказ")
    }

    internal val completeCancelLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Отмена")
    }

    /**
     * Without a receiver this fits plain slots, here asking whether payment was received.
     */
    internal val confirmPaymentQuestion: @Composable () -> Unit = {
        androidx.compose.material3.Text("Подтвердить получение оплаты?")
    }

    internal val confirmPaymentLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Подтвердить получение оплаты")
    }

    /**
     * Label for an order cost field in rubles.
     */
    internal val orderPriceLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text("Стоимость заказа (₽)")
    }

    internal val workDoneLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text("Что сделано")
    }

    internal val travelCostLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text("Стоимость выезда по сертификату (₽)")
    }

    internal val otherRetryLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Повторить")
    }

    internal val confirmPaymentCancelLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Отмена")
    }
}
