/*
 * Holds four composable content blocks for the client location dialog: a route action with an
 * icon, retry and close labels, and the dialog title. Each block is built once with
 * composableLambdaInstance under a fixed integer key and a false tracking flag. It is then cast to
 * a function type that takes a Composer and an Int. The three RowScope blocks are typed Function3,
 * while the title block has no receiver and is typed Function2.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Содержимое заголовка и кнопок диалога с точкой клиента
 */
@Suppress("UNCHECKED_CAST")
internal object ClientLocationDialogContent {

    /** Кнопка «Построить маршрут» */
    internal val routeButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1480102916,
        false,
        @Composable { it: RowScope ->
            Icon(
                Icons.Outlined.Route,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            // The 6 dp gap separates the 18 dp icon from the label.
            Spacer(Modifier.width(6.dp))
            // Within RowScope, this label is placed horizontally after the icon and spacer.
            Text("Построить маршрут")
            // The explicit Unit result matches the Unit return type of the Function3 cast.
            Unit
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /** Кнопка «Повторить» */
    internal val retryLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -805557837,
        false,
        @Composable { it: RowScope ->
            Text("Повторить")
            Unit
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /** Кнопка «Закрыть» */
    internal val closeLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1901292629,
        false,
        @Composable { it: RowScope ->
            Text("Закрыть")
            Unit
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /** Заголовок диалога */
    internal val title: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1427880624,
        false,
        @Composable { ->
            Text("Точка клиента")
            // The title block has no RowScope receiver, so it is cast to Function2 rather than
            // Function3.
            Unit
        }
    ) as Function2<Composer, Int, Unit>
}
