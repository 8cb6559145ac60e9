/*
 * Holds fixed Compose content as top-level lambda values: button labels typed as RowScope
 * extensions so they fit a button's content slot, a phone icon, an icon-and-label row, and an
 * empty-list placeholder. Each value is built once, when this file's class initializes, and every
 * caller reuses that same instance.
 */
/*
 * Shows the master's new bookings as a list, lets them accept or decline each one, and can also
 * open one requested booking in a dialog. NewOrdersScreen loads bookings through
 * ApiClient.getNewBookings whenever token, reloadCount or bookingId changes. It parses the
 * "bookings" array into MasterOrder items that feed both the pull-to-refresh list and the dialog.
 * Retry, refresh and decline all reload by incrementing reloadCount. NewOrderCard draws one
 * booking, counts down to offerExpiresAt once a second, sends the take or decline request, and
 * reports success through onResolved(accepted).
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
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.zenlevio.master.models.MasterOrder
import ru.zenlevio.master.network.ApiClient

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

/**
 * bookingId names one booking to open in a dialog over the list; with null only the list is shown.
 * onBookingDismissed closes that dialog, and onBookingAccepted runs after a successful take.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewOrdersScreen(
    token: String,
    bookingId: Long?,
    onBookingDismissed: () -> Unit,
    onBookingAccepted: () -> Unit
) {
    var orders by remember { mutableStateOf<List<MasterOrder>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Serves only as a LaunchedEffect key, so incrementing it restarts the load.
    var reloadCount by remember { mutableIntStateOf(0) }
    // Set after the first error-free load and never cleared; it decides between the full-screen
    // spinner and the pull-to-refresh indicator.
    var hasLoaded by remember { mutableStateOf(false) }
    // Records which bookingId the last finished load served, so the dialog waits for data that
    // matches the current id.
    var loadedBookingId by remember { mutableStateOf<Long?>(null) }

    // Функция загрузки заявок
    LaunchedEffect(token, reloadCount, bookingId) {
        // Old orders are kept during a reload, so the list stays on screen while new data arrives.
        isLoading = true
        errorMessage = null

        // This suspends; if any effect key changes mid-request, the coroutine is cancelled and the
        // load starts again.
        val result = ApiClient.getNewBookings(token)

        if (result.isSuccess) {
            // Any exception in parsing, such as a missing "bookings" key or one malformed entry,
            // ends here and leaves the previous orders unchanged.
            try {
                val jsonString = result.getOrNull()!!
                val jsonObject = JSONObject(jsonString)
                val bookingsArray = jsonObject.getJSONArray("bookings")

                val parsedOrders = mutableListOf<MasterOrder>()
                for (i in 0 until bookingsArray.length()) {
                    parsedOrders.add(MasterOrder.fromJson(bookingsArray.getJSONObject(i)))
                }
                orders = parsedOrders
            } catch (e: Exception) {
                errorMessage = "Ошибка разбора: ${e.message}"
            }
        } else {
            errorMessage = "Ошибка: ${result.exceptionOrNull()?.message}"
        }

        // Runs after both success and failure, so every finished load clears the spinner.
        isLoading = false
        if (errorMessage == null) {
            hasLoaded = true
        }
        // Set even on failure, so the dialog can still open and show the error with a retry
        // button.
        loadedBookingId = bookingId
    }

    // Null when the id is absent from the list or the last load failed; the dialog then shows the
    // error or a "no longer available" text.
    val activeBooking = bookingId?.let { requestedId ->
        orders.firstOrNull { order -> order.id == requestedId }
    }?.takeIf { errorMessage == null }

    // Suppose bookingId changes from 5 to 7. loadedBookingId stays 5 until the new load ends, so
    // the dialog never shows results that belong to 5.
    if (bookingId != null && loadedBookingId == bookingId && !isLoading) {
        AlertDialog(
            onDismissRequest = onBookingDismissed,
            confirmButton = {
                TextButton(onClick = onBookingDismissed) { Text("Закрыть") }
            },
            dismissButton = if (errorMessage != null) {
                { TextButton(onClick = { reloadCount += 1 }) { Text("Повторить") } }
            } else null,
            title = {
                Text("Заявка №$bookingId")
            },
            text = {
                if (activeBooking != null) {
                    // Scrolling keeps a tall card usable inside the dialog's limited height.
                    Box(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        NewOrderCard(
                            order = activeBooking,
                            token = token,
                            onResolved = { accepted ->
                                onBookingDismissed()
                                if (accepted) onBookingAccepted() else reloadCount += 1
                            }
                        )
                    }
                } else {
                    Text(errorMessage ?: "Заявка больше недоступна.")
                }
            }
        )
    }

    // Before the first good load the full-screen spinner shows instead of the pull indicator.
    val isRefreshing = isLoading && hasLoaded

    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = { if (!isLoading) reloadCount++ },
        modifier = Modifier.fillMaxSize()
    ) {
        when {
            // Covers the first load, and every later load for as long as none has succeeded yet.
            isLoading && !hasLoaded -> {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }

            // The full-screen error shows only when there is nothing to list; with earlier orders
            // the error appears inline above them instead.
            errorMessage != null && orders.isEmpty() -> {
                Column(
                    modifier = Modifier.align(Alignment.Center).padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Ошибка: $errorMessage", color = Color.Red)
                    Spacer(modifier = Modifier.height(16.dp))
                    Button(onClick = { reloadCount++ }) {
                        Text("Повторить")
                    }
                }
            }

            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Reached only without an error, because an error with an empty list is
                    // handled by the branch above.
                    if (orders.isEmpty()) {
                        item {
                            Text("Заявок нет")
                        }
                    }

                    // Copied to a local so the delegated state can be smart-cast to non-null.
                    val currentError = errorMessage
                    if (currentError != null) {
                        item {
                            Column(
                                modifier = Modifier,
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = currentError,
                                    color = MaterialTheme.colorScheme.error
                                )
                                TextButton(
                                    onClick = { reloadCount++ }
                                ) {
                                    Text("Повторить")
                                }
                            }
                        }
                    }
                    // Keying by id makes each card's remembered state (countdown, error, dialog)
                    // follow its booking when the list changes.
                    items(orders, key = { it.id }) { order ->
                        NewOrderCard(
                            order = order,
                            token = token,
                            onResolved = { accepted ->
                                if (accepted) {
                                    onBookingAccepted()
                                } else {
                                    // Reloads after a decline so the booking disappears from the
                                    // list.
                                    reloadCount += 1
                                }
                            }
                        )
                    }
                }
            }

        }

    }


}

/**
 * onResolved(true) fires after a successful take and onResolved(false) after a successful decline;
 * a failed request keeps the card and shows actionError instead.
 */
@Composable
fun NewOrderCard(order: MasterOrder, token: String, onResolved: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Disables the action buttons while a request is running.
    var isSubmitting by remember { mutableStateOf(false) }
    // Keyed on order.id, so a card reused for another booking starts with the dialog closed.
    var showLocationDialog by remember(order.id) { mutableStateOf(false) }

    if (showLocationDialog) {
        ClientLocationDialog(
            order = order,
            onDismiss = { showLocationDialog = false }
        )
    }
    var actionError by remember(order.id) { mutableStateOf<String?>(null) }
    
    // Countdown machinery for offer expiration
    var secondsLeft by remember(order.offerExpiresAt) { mutableStateOf<Long?>(null) }

    // Restarts when the deadline changes and is cancelled when the card leaves composition.
    LaunchedEffect(order.offerExpiresAt) {
        val expiresAt = order.offerExpiresAt ?: return@LaunchedEffect
        while (true) {
            val millis = expiresAt.toEpochMilli() - Instant.now().toEpochMilli()
            // Rounds up: with 14200 ms left, (14200 + 999) / 1000 = 15, so 0 appears only after
            // the deadline has passed.
            secondsLeft = ((millis + 999) / 1000).coerceAtLeast(0)
            // Stops only after writing 0, so the expired state is always displayed.
            if (millis <= 0) break
            delay(1000)
        }
    }

    // Launches in the card's scope, so the request is cancelled if the card leaves composition.
    fun submitDecision(accept: Boolean) {
        isSubmitting = true
        actionError = null
        scope.launch {
            val result = if (accept) {
                ApiClient.takeBooking(token, order.id)
            } else {
                ApiClient.declineBooking(token, order.id)
            }
            // Cleared before branching, so the buttons re-enable on both success and failure.
            isSubmitting = false
            if (result.isSuccess) {
                onResolved(accept)
            } else {
                // A fallback text is used when the exception carries no message.
                actionError = result.exceptionOrNull()?.message ?: "Не удалось обновить заявку"
            }
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Заголовок
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = order.description,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
                Text(
                    text = order.date,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Детали клиента
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Person, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = order.clientName, style = MaterialTheme.typography.bodyLarge)
            }

            Spacer(modifier = Modifier.height(4.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Phone, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = order.clientPhone, style = MaterialTheme.typography.bodyMedium)
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Кнопки действий
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Позвонить
                OutlinedIconButton(
                    onClick = {
                        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${order.clientPhone}")))
                    },
                    modifier = Modifier.size(48.dp),
                    shape = RoundedCornerShape(12.dp)
                ) { Icon(Icons.Default.Phone, null) }

                // Посмотреть на карте
                if (order.hasClientLocation()) {
                    // Shown only when order.hasClientLocation() is true; it opens
                    // ClientLocationDialog above.
                    OutlinedButton(
                        onClick = { showLocationDialog = true }
                    ) {
                        Text("Показать на карте")
                    }
                }
            }

            // Countdown timer
            val timerLeft = secondsLeft
            if (timerLeft != null) {
                Text(
                    text = if (timerLeft > 0) "Осталось $timerLeft с" else "Время предложения истекло",
                    modifier = Modifier.padding(top = 8.dp),
                    color = if (timerLeft < 15) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            if (actionError != null) {
                Text(actionError!!, color = MaterialTheme.colorScheme.error)
            }

            // Accept
            Button(
                onClick = { submitDecision(true) },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                enabled = !isSubmitting && (timerLeft == null || timerLeft != 0L)
            ) {
                if (isSubmitting) {
                    CircularProgressIndicator(Modifier.size(18.dp))
                } else {
                    Text("Принять заявку")
                }
            }
            
            // Decline
            if (order.offerExpiresAt != null && (timerLeft == null || timerLeft != 0L)) {
                TextButton(
                    onClick = { submitDecision(false) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSubmitting
                ) {
                    Text("Отказаться")
                }
            }
        }
    }
}
