/*
 * Runs a login by phone call and publishes each step through the state flow. start normalizes the
 * number and asks the server for a call challenge. It then polls the call status until the call is
 * confirmed, the call ends or the deadline passes. A confirmed call is exchanged for a token,
 * which TokenManager saves. attemptJob holds the running coroutine so cancel can stop it, and
 * start runs only from Ready, so only one attempt runs at a time.
 *
 * normalizeLoginPhone keeps only ASCII digits, then returns an 11-digit string starting with 7, or null.
 */
package ru.zenlevio.master.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import ru.zenlevio.master.data.TokenManager
import ru.zenlevio.master.network.ApiClient

fun normalizeLoginPhone(value: String): String? = value
    .filter { it in '0'..'9' }
    .let { digits ->
        when {
            digits.length == 10 -> "7$digits"
            // For example, 89123456789 becomes 79123456789.
            digits.length == 11 && digits.first() in "78" -> "7${digits.drop(1)}"
            else -> null
        }
    }

class CallLoginViewModel(application: Application) : AndroidViewModel(application) {
    private val tokenManager = TokenManager(application)
    /**
     * Starts in Ready with no error; every failed, ended or timed-out attempt comes back here, so
     * start can run again.
     */
    private val _state = MutableStateFlow<State>(State.Ready())
    val state: StateFlow<State> = _state.asStateFlow()
    private var attemptJob: Job? = null

    sealed interface State {
        data class Ready(val error: String? = null) : State
        data object Starting : State
        data class Waiting(
            val attempt: Attempt,
            val connectionLost: Boolean = false,
        ) : State
        data object SigningIn : State
        data object SignedIn : State
    }

    data class Attempt(
        val phone: String,
        val label: String,
        val deadline: Long,
    )

    fun start(phone: String, consent: Boolean) {
        /**
         * Returns without changing state while an attempt is running or when consent is missing; a
         * phone that normalizeLoginPhone rejects is ignored the same way.
         */
        if (_state.value !is State.Ready || !consent) return
        val normalized = normalizeLoginPhone(phone) ?: return

        _state.value = State.Starting
        attemptJob = viewModelScope.launch {
            try {
                val challenge = ApiClient.startMasterCall(normalized).getOrThrow()
                val attempt = Attempt(
                    phone = challenge.phone,
                    label = challenge.label,
                    deadline = SystemClock.elapsedRealtime() + challenge.expiresIn * 1000L,
                )
                _state.value = State.Waiting(attempt)

                // Poll the call status until it resolves or the deadline passes
                while (SystemClock.elapsedRealtime() < attempt.deadline) {
                    val result = ApiClient.getMasterCallStatus(challenge.id)
                    val error = result.exceptionOrNull()
                    if (error != null) {
                        // A retryable error sets connectionLost and polls again after 3 s, still
                        // bounded by the deadline; any other error goes to the outer catch.
                        if (!ApiClient.canRetryCallStatus(error)) throw error
                        _state.value = State.Waiting(attempt, connectionLost = true)
                        delay(3000)
                        continue
                    }
                    when (val status = result.getOrThrow()) {
                        is ApiClient.CallStatus.Pending -> {
                            // Clears connectionLost once a poll succeeds again.
                            _state.value = State.Waiting(attempt)
                            delay(status.retryAfter * 1000L)
                        }
                        is ApiClient.CallStatus.Confirmed -> {
                            _state.value = State.SigningIn
                            val token = ApiClient.finishMasterCall(challenge.id, status.clientCookie).getOrThrow()
                            tokenManager.saveToken(token)
                            _state.value = State.SignedIn
                            return@launch
                        }
                        is ApiClient.CallStatus.Ended -> {
                            _state.value = State.Ready(status.message)
                            return@launch
                        }
                    }
                }
                _state.value = State.Ready("Время на звонок истекло. Запросите новый номер.")
            } catch (e: CancellationException) {
                // Rethrown so cancel stops the coroutine rather than the generic handler below
                // replacing Ready with an error message.
                throw e
            } catch (e: Exception) {
                _state.value = State.Ready(
                    if (ApiClient.canRetryCallStatus(e)) {
                        "Не удалось связаться с сервером. Попробуйте ещё раз."
                    } else {
                        e.message ?: "Не удалось войти. Попробуйте ещё раз."
                    }
                )
            }
        }
    }

    fun consumeSuccess() {
        if (_state.value == State.SignedIn) {
            _state.value = State.Ready()
        }
    }

    fun cancel() {
        // SigningIn is not matched here, so a token exchange that has already started runs to the
        // end.
        if (_state.value is State.Waiting || _state.value == State.Starting) {
            attemptJob?.cancel()
            _state.value = State.Ready()
        }
    }
}
