/*
 * Holds fixed Compose lambdas that each draw one Text caption: two retry button captions and two
 * field labels, for the bank and the SBP phone.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the content slot type of Material 3 buttons.
 */
@Suppress("ktlint:standard:function-naming")
val secondRetryButtonContent: @Composable RowScope.() -> Unit = {
    Text("Повторить")
}

@Suppress("ktlint:standard:function-naming")
val retryButtonContent: @Composable RowScope.() -> Unit = {
    Text("Повторить")
}

/**
 * These labels take no receiver, so they fit plain composable label slots.
 */
@Suppress("ktlint:standard:function-naming")
val bankLabel: @Composable () -> Unit = {
    Text("Банк")
}

@Suppress("ktlint:standard:function-naming")
val sbpPhoneLabel: @Composable () -> Unit = {
    Text("Телефон для СБП")
}
