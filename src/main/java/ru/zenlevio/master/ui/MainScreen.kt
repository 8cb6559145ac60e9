/*
 * Builds the master's main screen: four bottom tabs, full-screen overlay screens opened from the
 * top menu, and an online/offline switch tied to a foreground location service. Turning the switch
 * on runs permission checks, which may show a rationale dialog and then a system permission
 * launcher, and ends in goOnline. goOnline calls setAvailability, which sends the status through
 * ApiClient.updateLocation, starts or stops the service and caches the result in TokenManager. The
 * composable owns the isOnLine and changingAvailability MutableState objects and passes them into
 * the top-level helpers. changingAvailability serves as a single in-flight guard, so only one
 * status change runs at a time.
 */
package ru.zenlevio.master.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Assignment
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.zenlevio.master.data.TokenManager
import ru.zenlevio.master.network.ApiClient
import ru.zenlevio.master.network.LocationService
import ru.zenlevio.master.network.LocationWorker
import ru.zenlevio.master.worker.enqueueOnline

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(token: String, bookingId: Long?, onBookingDismissed: () -> Unit, onLogout: () -> Unit) {
    // Saved across recreation; index 0..3 selects the tab, and any value above 2 falls into the
    // profile branches.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // Kept as a MutableState object, not only a delegate, so setAvailability and goOnline can
    // write the same state the switch reads.
    val isOnLineState = remember { mutableStateOf(false) }
    var isOnLine by isOnLineState
    // Stays false until the startup availability check below finishes, which keeps the switch
    // disabled until then.
    var availabilityReady by remember { mutableStateOf(false) }
    // Shared with setAvailability as its guard; also disables the switch and the logout item while
    // a change is running.
    val changingAvailabilityState = remember { mutableStateOf(false) }
    val changingAvailability by changingAvailabilityState
    // Set true by requestLocation before the system prompt is launched; once true, a denied
    // permission without rationale leads to the settings dialog instead of another prompt.
    var locationRequested by rememberSaveable { mutableStateOf(false) }
    // Holds "notifications", "settings" or "location" to pick the dialog text and action; null
    // hides the dialog.
    var permissionReason by remember { mutableStateOf<String?>(null) }
    var showMenu by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    var showTrackerDialog by remember { mutableStateOf(false) }
    var showAddProduct by remember { mutableStateOf(false) }
    var showMyProducts by remember { mutableStateOf(false) }
    var showTireSearch by rememberSaveable { mutableStateOf(false) }
    var showShopOrders by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tokenManager = remember { TokenManager(context) }

    // Clears every overlay flag so that at most one is true; each menu item and an incoming
    // bookingId call this first.
    fun closeAllScreens() {
        showTrackerDialog = false
        showAddProduct = false
        showMyProducts = false
        showTireSearch = false
        showShopOrders = false
    }

    // Re-runs whenever bookingId changes; a non-null id closes any overlay and shows tab 0, where
    // NewOrdersScreen receives it.
    LaunchedEffect(bookingId) {
        if (bookingId != null) {
            closeAllScreens()
            selectedTab = 0
        }
    }

    // Keyed on token. A successful fetch uses the server value and caches it; a failed one falls
    // back to the cached value. The switch is enabled only after this.
    LaunchedEffect(token) {
        val availability = ApiClient.getAvailability(token)
        if (availability.isSuccess) {
            isOnLine = availability.getOrThrow()
            tokenManager.saveOnLine(isOnLine)
        } else {
            isOnLine = tokenManager.getOnLine()
        }
        availabilityReady = true
        // If the status says online but the service cannot start (no permission or a start
        // exception), the master is switched offline. setAvailability only launches a coroutine,
        // so this block does not wait for it.
        if (isOnLine && !startLocationService(context)) {
            setAvailability(scope, changingAvailabilityState, token, snackbar, context, tokenManager, isOnLineState, online = false)
        }
        // The failure snackbar is skipped when ApiClient.expiredSession already holds this same
        // token.
        if (availability.isFailure && ApiClient.expiredSession.value != token) {
            snackbar.showSnackbar("Не удалось проверить статус смены.")
        }
    }
    // A denial only shows a hint; the online status is already set by then and is left unchanged.
    val notifPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) scope.launch {
            snackbar.showSnackbar("Без уведомлений новые заявки могут приходить с задержкой.")
        }
    }
    // The granted map is ignored; permission is re-checked with hasLocationPermission, so granting
    // coarse location alone is enough.
    val locPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        if (hasLocationPermission(context)) {
            goOnline(context, { permissionReason = it }, scope, changingAvailabilityState, token, snackbar, tokenManager, isOnLineState)
        } else {
            scope.launch {
                snackbar.showSnackbar("Без доступа к геопозиции нельзя выйти на линию.")
            }
        }
    }

    permissionReason?.let { reason ->
        AlertDialog(
            onDismissRequest = { permissionReason = null },
            title = {
                Text(if (reason == "notifications") "Уведомления о заявках" else "Доступ к геопозиции")
            },
            text = {
                Text(
                    when (reason) {
                        "notifications" -> "Разрешите уведомления, чтобы получать новые заявки, даже когда приложение свёрнуто."
                        "settings" -> "Включите доступ к геопозиции в настройках приложения, чтобы выйти на линию."
                        else -> "Геопозиция нужна, пока вы на линии. Вы можете уйти с линии в любой момент."
                    }
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    permissionReason = null
                    if (reason == "notifications") {
                        // Reached only after goOnline sets "notifications", which it does only on
                        // API 33 and above.
                        notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else if (reason == "settings") {
                        openAppSettings(context)
                    } else {
                        // Unlike the other two branches, this one marks the request as made before
                        // it launches the system prompt.
                        requestLocation(locPermission) { locationRequested = it }
                    }
                }) {
                    Text(if (reason == "settings") "Настройки" else "Продолжить")
                }
            },
            dismissButton = {
                TextButton(onClick = { permissionReason = null }) { Text("Не сейчас") }
            }
        )
    }

    // tabs and tabIcons are parallel lists indexed by selectedTab; their order must match the
    // title and content when branches.
    val tabs = listOf("Заявки", "Заказы", "Доставка", "Профиль")
    val tabIcons = listOf(
        Icons.AutoMirrored.Outlined.Assignment,
        Icons.Outlined.WorkOutline,
        Icons.Outlined.LocalShipping,
        Icons.Outlined.PersonOutline
    )

    // The bottom bar is hidden while any full-screen overlay is open; the tracker dialog does not
    // hide it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when (selectedTab) {
                            0 -> "Новые заявки"
                            1 -> "Мои заказы"
                            2 -> "Доставка и выкуп"
                            else -> "Профиль"
                        },
                        fontWeight = FontWeight.Bold
                    )
                },
                actions = {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(end = 8.dp)) {
                        Text(if (isOnLine) "На линии" else "Оффлайн", style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.width(4.dp))
                        // checked mirrors isOnLine, so the switch flips only when setAvailability
                        // or the startup check writes that state, never directly from the tap.
                        Switch(
                            checked = isOnLine,
                            enabled = availabilityReady && !changingAvailability,
                            onCheckedChange = { enabled ->
                                if (!enabled) {
                                    setAvailability(scope, changingAvailabilityState, token, snackbar, context, tokenManager, isOnLineState, online = false)
                                } else {
                                    // Choosing the dialog: if a rationale should be shown, explain
                                    // and ask ("location"). Otherwise a first attempt
                                    // (locationRequested false) also asks. A later attempt, after
                                    // a prompt was already made and Android stopped offering
                                    // rationale, goes to "settings". Android stops offering
                                    // rationale after the user picks "don't ask again".
                                    if (!hasLocationPermission(context)) {
                                        // When the context is not a ComponentActivity, the
                                        // rationale check is skipped and the locationRequested
                                        // branch decides.
                                        val activity = context as? ComponentActivity
                                        if (activity != null &&
                                            ActivityCompat.shouldShowRequestPermissionRationale(
                                                activity,
                                                Manifest.permission.ACCESS_COARSE_LOCATION
                                            )
                                        ) {
                                            permissionReason = "location"
                                        } else {
                                            if (locationRequested) {
                                                permissionReason = "settings"
                                            } else {
                                                permissionReason = "location"
                                            }
                                        }
                                    } else {
                                        goOnline(context, { permissionReason = it }, scope, changingAvailabilityState, token, snackbar, tokenManager, isOnLineState)
                                    }
                                }
                            }
                        )
                        IconButton(onClick = { showMenu = true }) { Icon(Icons.Filled.MoreVert, null) }
                        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                            // Each overlay item closes the menu and every other overlay before
                            // opening its own, keeping a single overlay active.
                            DropdownMenuItem(text = { Text("Отправить координаты трекеру") }, onClick = { showMenu = false; closeAllScreens(); showTrackerDialog = true }, leadingIcon = { Icon(Icons.Outlined.LocationOn, null) })
                            DropdownMenuItem(text = { Text("Продать товар") }, onClick = { showMenu = false; closeAllScreens(); showAddProduct = true }, leadingIcon = { Icon(Icons.Outlined.Add, null) })
                            DropdownMenuItem(text = { Text("Мои объявления") }, onClick = { showMenu = false; closeAllScreens(); showMyProducts = true }, leadingIcon = { Icon(Icons.Outlined.Inventory2, null) })
                            DropdownMenuItem(text = { Text("Подбор шин и дисков") }, onClick = { showMenu = false; closeAllScreens(); showTireSearch = true }, leadingIcon = { Icon(Icons.Outlined.Search, null) })
                            DropdownMenuItem(text = { Text("Заказы магазина") }, onClick = { showMenu = false; closeAllScreens(); showShopOrders = true }, leadingIcon = { Icon(Icons.Outlined.ShoppingCart, null) })
                            DropdownMenuItem(
                                text = { Text("Выйти из аккаунта") },
                                enabled = !changingAvailability,
                                onClick = { showMenu = false; onLogout() },
                                leadingIcon = { Icon(Icons.AutoMirrored.Outlined.ExitToApp, null) }
                            )
                        }
                    }
                }
            )
        },
        bottomBar = {
            if (!showAddProduct && !showMyProducts && !showTireSearch && !showShopOrders) NavigationBar {
                tabs.forEachIndexed { index, title ->
                    NavigationBarItem(
                        selected = selectedTab == index,
                        onClick = { selectedTab = index },
                        icon = { Icon(tabIcons[index], null) },
                        label = { Text(title) }
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        if (showAddProduct) {
            // Overlays are tested in a fixed order and the first true flag wins; each gets a close
            // callback that clears its own flag.
            AddProductScreen(token, { showAddProduct = false }, Modifier.padding(padding))
        } else if (showMyProducts) {
            MyProductsScreen(token, { showMyProducts = false }, Modifier.padding(padding))
        } else if (showTireSearch) {
            TireSearchScreen(token, { showTireSearch = false }, Modifier.padding(padding))
        } else if (showShopOrders) {
            ShopOrdersScreen(token, { showShopOrders = false }, Modifier.padding(padding))
        } else Box(Modifier.fillMaxSize().padding(padding)) {
            when (selectedTab) {
                // The trailing lambda switches to tab 1, the master's own orders.
                0 -> NewOrdersScreen(token, bookingId, onBookingDismissed) { selectedTab = 1 }
                1 -> MyOrdersScreen(token)
                2 -> BoardRequestsScreen(token)
                else -> MasterProfileScreen(token)
            }
        }
    }

    // Drawn after the Scaffold, so the dialog appears over whichever screen is shown.
    if (showTrackerDialog) {
        SendTrackerDialog(token) { showTrackerDialog = false }
    }
}

/**
 * Sends the requested status and then adjusts the service. If the request fails, a snackbar shows
 * and the state is left alone. If going online succeeds but the service will not start, offline is
 * sent back as a rollback. Going offline stops the service. onSuccess runs only when every step
 * succeeds.
 */
private fun setAvailability(
    scope: CoroutineScope,
    changingAvailability: MutableState<Boolean>,
    token: String,
    snackbar: SnackbarHostState,
    context: Context,
    tokenManager: TokenManager,
    isOnLine: MutableState<Boolean>,
    online: Boolean,
    onSuccess: () -> Unit = {}
) {
    // A call made while another change is running is dropped silently, so quick repeated taps send
    // only one request.
    if (changingAvailability.value) return
    changingAvailability.value = true
    scope.launch {
        try {
            val updateResult = ApiClient.updateLocation(
                token = token,
                lat = null,
                lng = null,
                isOnLine = online
            )
            if (updateResult.isFailure) {
                snackbar.showSnackbar("Не удалось изменить статус. Попробуйте ещё раз.")
                return@launch
            }

            if (online && !startLocationService(context)) {
                val rollback = ApiClient.updateLocation(token, null, null, false)
                // Worked case: a successful rollback sets isOnLine to false; a failed rollback
                // leaves it true, since the server still has the master online.
                isOnLine.value = rollback.isSuccess.not()
                tokenManager.saveOnLine(isOnLine.value)
                snackbar.showSnackbar("Не удалось запустить геолокацию. Проверьте разрешения.")
                return@launch
            }

            // The service is stopped only on the offline path; on the online path it was already
            // started in the check above.
            if (!online) stopLocationService(context)
            isOnLine.value = online
            tokenManager.saveOnLine(online)
            onSuccess()
        } finally {
            // Runs on every exit path, including the early returns, exceptions and cancellation,
            // so the switch cannot stay disabled.
            changingAvailability.value = false
        }
    }
}

/**
 * Goes online through setAvailability. Only after success, on API 33 and above, it asks for
 * notifications if POST_NOTIFICATIONS is not yet granted. Below API 33 nothing is asked.
 */
private fun goOnline(
    context: Context,
    setPermissionReason: (String) -> Unit,
    scope: CoroutineScope,
    changingAvailability: MutableState<Boolean>,
    token: String,
    snackbar: SnackbarHostState,
    tokenManager: TokenManager,
    isOnLine: MutableState<Boolean>
) {
    setAvailability(scope, changingAvailability, token, snackbar, context, tokenManager, isOnLine, online = true) {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            setPermissionReason("notifications")
        }
    }
}

/**
 * Asks for fine and coarse location together; the user may grant only coarse, which
 * hasLocationPermission accepts.
 */
private fun requestLocation(
    locPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    setLocationRequested: (Boolean) -> Unit
) {
    setLocationRequested(true)
    locPermission.launch(
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    )
}

/**
 * Opens this app's system details page, the only way left to grant location after the prompt is no
 * longer shown.
 */
private fun openAppSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", context.packageName, null)
    }
    context.startActivity(intent)
}

/**
 * True if either coarse or fine location is granted; both callers and the service start depend on
 * this single check.
 */
fun hasLocationPermission(context: Context) =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Returns false without permission or when starting the foreground service throws
 * SecurityException or IllegalStateException; any other exception propagates. Callers treat false
 * as a failure to go online and roll the status back.
 */
fun startLocationService(context: Context): Boolean {
    if (!hasLocationPermission(context)) return false
    return try {
        ContextCompat.startForegroundService(context, Intent(context, LocationService::class.java))
        enqueueOnline(context, "location", LocationWorker::class.java)
        true
    } catch (_: SecurityException) {
        false
    } catch (_: IllegalStateException) {
        false
    }
}

/**
 * Called from setAvailability when going offline, and by MainActivity on logout and on an expired
 * session.
 */
fun stopLocationService(context: Context) {
    context.stopService(Intent(context, LocationService::class.java))
}
