/*
 * Shows a fixed snackbar saying request notifications can be enabled in settings, suspending until
 * dismissed.
 */
package ru.zenlevio.master.ui

import androidx.compose.material3.SnackbarHostState

private suspend fun showNotificationPermissionSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Уведомления о заявках можно включить в настройках.")
}
