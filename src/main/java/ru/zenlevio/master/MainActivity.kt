/*
 * Chooses what the app shows from a stored token: a spinner while the token loads, the login
 * screen when there is none, and the main screen once one exists. A booking id from the launch
 * intent, or from any later intent, is held in Compose state and passed to the main screen until
 * it reports the booking handled. Token state lives inside the composition. The token is cleared
 * when the user logs out, or when the API client reports that the current token's session has
 * expired. Each new non-null token queues push-token registration.
 */
package ru.zenlevio.master

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import kotlinx.coroutines.launch

import ru.zenlevio.master.data.TokenManager
import ru.zenlevio.master.network.ApiClient
import ru.zenlevio.master.ui.LoginScreen
import ru.zenlevio.master.ui.MainScreen
import ru.zenlevio.master.ui.stopLocationService
import ru.zenlevio.master.ui.theme.ZenlevioMasterTheme
import ru.zenlevio.master.worker.PushTokenWorker

class MainActivity : ComponentActivity() {
    /**
     * Backed by Compose state, so setting it from onNewIntent recomposes MainScreen with the new
     * booking; null means there is nothing to open.
     */
    private var pendingBookingId by mutableStateOf<Long?>(null)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity intent so that the later removeExtra in onBookingHandled acts on
        // the newest intent, not the launch one.
        setIntent(intent)
        readBookingIntent(intent)
    }

    private fun readBookingIntent(intent: Intent) {
        // A missing extra defaults to 0, and takeIf turns 0 or negative ids into null, so an extra
        // of 42 gives 42 and no extra gives null.
        val bookingId = intent.getLongExtra("ru.zenlevio.master.BOOKING_ID", 0L)
        pendingBookingId = bookingId.takeIf { it > 0L }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Включаем edge-to-edge, чтобы приложение само управляло отступами под системными панелями
        enableEdgeToEdge()

        // Read before setContent so the first composition already sees the booking id.
        readBookingIntent(intent)

        val tokenManager = TokenManager(applicationContext)

        setContent {
            ZenlevioMasterTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Состояние авторизации: null — еще проверяем, true/false — результат
                    var isLoggedIn by remember { mutableStateOf<Boolean?>(null) }
                    var token by remember { mutableStateOf<String?>(null) }
                    val scope = rememberCoroutineScope()

                    // При первом запуске проверяем, есть ли сохраненный токен
                    LaunchedEffect(Unit) {
                        // Legacy credentials are removed before the token is read, and isLoggedIn
                        // leaves null only after getToken returns.
                        tokenManager.removeLegacyCredentials()
                        token = tokenManager.getToken()
                        isLoggedIn = token != null
                    }

                    val expiredSession by ApiClient.expiredSession.collectAsState()

                    // Сессия с текущим токеном истекла — выходим из аккаунта
                    LaunchedEffect(token, expiredSession) {
                        // Logs out only if the expired session matches the current token, so an
                        // expiry reported for an older token does not end a newer session; a null
                        // token never matches.
                        if (token != null && token == expiredSession) {
                            stopLocationService(applicationContext)
                            tokenManager.clearAll()
                            token = null
                            isLoggedIn = false
                        }
                    }

                    // При наличии токена регистрируем push-токен
                    LaunchedEffect(token) {
                        if (token != null) {
                            // Keyed on token, so registration is queued again after each login
                            // that yields a different token.
                            PushTokenWorker.enqueue(applicationContext)
                        }
                    }

                    // The three states are null for still checking, true for logged in and false
                    // for logged out.
                    if (isLoggedIn == null) {
                        // Пока идет проверка токена — показываем индикатор загрузки
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    } else if (isLoggedIn == true && token != null) {
                        // Токен есть — показываем главный экран
                        MainScreen(
                            token = token!!,
                            bookingId = pendingBookingId,
                            onBookingDismissed = {
                                pendingBookingId = null
                                intent.removeExtra("ru.zenlevio.master.BOOKING_ID")
                            },
                            onLogout = {
                                scope.launch {
                                    // The token is captured before the state is cleared, so the
                                    // screen switches to login at once while the location update
                                    // and logout calls still use the old token.
                                    val currentToken = token
                                    stopLocationService(applicationContext)
                                    tokenManager.clearAll()
                                    token = null
                                    isLoggedIn = false
                                    currentToken?.let {
                                        ApiClient.updateLocation(it, null, null, false)
                                        ApiClient.logoutMaster(it)
                                    }
                                }
                            }
                        )
                    } else {
                        // Токена нет — показываем экран входа
                        LoginScreen(
                            onLoginSuccess = {
                                // После успешного входа перезагружаем токен
                                scope.launch {
                                    // If getToken returns null here, the login screen stays,
                                    // because the main-screen branch also requires a non-null
                                    // token.
                                    token = tokenManager.getToken()
                                    isLoggedIn = true
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
