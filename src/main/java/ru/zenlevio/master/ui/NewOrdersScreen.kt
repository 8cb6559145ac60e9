/*
 * Holds fixed Compose content as top-level lambda values: button labels typed as RowScope
 * extensions so they fit a button's content slot, a phone icon, an icon-and-label row, and an
 * empty-list placeholder. Each value is built once, when this file's class initializes, and every
 * caller reuses that same instance.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val closeTextButtonLambda: @Composable() (RowScope.() -> Unit) = @Composable {
Text("Закрыть")
}
            internal val repeatTextButtonLambda: @Composable() (RowScope.() -> Unit) = @Composable {
Text("Повторить")
}
        internal val repeatButtonLambda: @Composable() (RowScope.() -> Unit) = @Composable {
Text("Повторить")
}
            /**
             * The LazyItemScope receiver is required because fillParentMaxSize exists only there;
             * it sizes the box to the lazy list's viewport, so the text centers in the whole list
             * area.
             */
            internal val emptyOrdersLambda: @Composable() (LazyItemScope.() -> Unit) = @Composable {
                Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center){ Text("Новых заявок нет") }
                                }
            internal val repeatTextButtonAltLambda: @Composable() (RowScope.() -> Unit) = @Composable {
Text("Повторить")
}
        /**
         * Has no receiver, so it fits slots typed as plain composable lambdas, unlike the RowScope
         * values.
         */
        internal val callIconLambda: @Composable() (() -> Unit) = @Composable {
Icon(Icons.Default.Phone, contentDescription = "Позвонить")
                }
            internal val clientPointButtonLambda: @Composable() (RowScope.() -> Unit) = @Composable {
// A null contentDescription leaves the icon out of accessibility announcements, so only the label
// text is read.
Icon(Icons.Default.Place, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Точка клиента")
                            }
            internal val rejectTextButtonLambda: @Composable() (RowScope.() -> Unit) = @Composable {
Text("Отклонить")
}
