package ru.zenlevio.master.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun ZenlevioMasterTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
