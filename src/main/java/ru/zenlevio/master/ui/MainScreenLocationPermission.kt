/*
 * Shows a fixed snackbar saying location access is needed, suspending until it is dismissed.
 */
package ru.zenlevio.master.ui

import androidx.compose.material3.SnackbarHostState

private suspend fun showLocationPermissionSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Для выхода на линию нужен доступ к геопозиции.")
}
