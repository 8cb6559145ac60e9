/*
 * Renders the call-based login flow for the master's cabinet and swaps its card content according
 * to the state published by CallLoginViewModel. The phone field stores only up to ten national
 * digits, cleaned by maskLoginPhoneInput on every edit, while loginPhoneMask draws them as "+7
 * (XXX) XXX-XX-XX" and maps the cursor between the two forms. Pressing the button sends the raw
 * digits and the consent flag to the model. The Waiting state shows the number to call, a
 * countdown to the attempt deadline and a button that opens the dialer. Failures to launch other
 * apps come back from openExternal as messages kept in local state, and reaching SignedIn consumes
 * the success on the model before onLoginSuccess is called.
 */
package ru.zenlevio.master.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.zenlevio.master.R

/**
 * Displays the stored digits with the country prefix, bracket and dashes without changing the
 * field's text. It expects digits only, which maskLoginPhoneInput guarantees, and an empty value
 * passes through unchanged so the placeholder still shows.
 */
private val loginPhoneMask = VisualTransformation { text ->
    val digits = text.text
    if (digits.isEmpty()) return@VisualTransformation TransformedText(text, OffsetMapping.Identity)

    // ends[i] is the masked length right after the i-th digit is appended, so it is also the
    // transformed cursor position after that digit.
    val ends = IntArray(digits.length)
    val masked = buildString {
        append("+7 (")
        digits.forEachIndexed { index, digit ->
            when (index) {
                // Separators are appended before the digit at that index, so a partial number
                // never ends with a dangling bracket or dash. For "9123456789" the result is "+7
                // (912) 345-67-89", which is 18 characters.
                3 -> append(") ")
                6, 8 -> append('-')
            }
            append(digit)
            // For "9123456789", ends holds 5, 6, 7, 10, 11, 12, 14, 15, 17, 18.
            ends[index] = length
        }
    }

    TransformedText(AnnotatedString(masked), object : OffsetMapping {
        // Offset 0 maps past the "+7 (" prefix to position 4. Any other offset k lands right after
        // the k-th digit, so 4 maps to 11.
        override fun originalToTransformed(offset: Int): Int =
            if (offset == 0) 4 else ends[offset - 1]

        // Counts the digits that end at or before the transformed cursor, so a cursor inside a
        // separator snaps back to the digit count before it. Offsets 8 and 9, around ") ", both
        // give 3.
        override fun transformedToOriginal(offset: Int): Int =
            ends.count { it <= offset }
    })
}

@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    val model: CallLoginViewModel = viewModel()
    val state by model.state.collectAsState()
    // TextFieldValue.Saver keeps both the text and the cursor selection across recreation. The
    // text is always the cleaned digit string.
    var phone by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue()) }
    var agreed by rememberSaveable { mutableStateOf(false) }
    // Records which digits were last submitted, so the model's error is shown only until the user
    // edits the number.
    var submittedPhone by rememberSaveable { mutableStateOf<String?>(null) }
    // Holds the message from a failed openExternal call. It uses plain remember, so it is dropped
    // on recreation, and editing, starting or cancelling from the waiting step clears it.
    var openError by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // The effect below is keyed only on state, so it calls the callback through this holder to get
    // the latest lambda rather than the one captured at first composition.
    val currentOnLoginSuccess = rememberUpdatedState(onLoginSuccess)

    // Runs on every state change. On SignedIn the success is consumed on the model first, and then
    // the callback is invoked.
    LaunchedEffect(state) {
        if (state == CallLoginViewModel.State.SignedIn) {
            model.consumeSuccess()
            currentOnLoginSuccess.value()
        }
    }

    // safeDrawingPadding and imePadding keep the form clear of system bars and the on-screen
    // keyboard. The scrolling column below keeps the button reachable when the keyboard shrinks
    // the space.
    Box(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Width is capped at 440dp on wide screens and fills narrower ones.
        Column(
            Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Surface(
                    shape = RoundedCornerShape(18.dp),
                    color = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_zenlevio),
                        contentDescription = null,
                        modifier = Modifier.padding(8.dp).size(34.dp),
                    )
                }
                Text("Мастерская", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
                Text(
                    "Кабинет мастера",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp)) {
                Column(
                    Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Binding state to current lets the smart cast hold inside each branch. States
                    // other than Ready, Starting and Waiting fall to the last branch, which
                    // includes SignedIn while the effect above hands off.
                    when (val current = state) {
                        is CallLoginViewModel.State.Ready -> {
                            Text("Вход по звонку", style = MaterialTheme.typography.headlineSmall)
                            Text("Укажите номер, привязанный к вашему аккаунту мастера.")
                            // Each edit is cleaned before it is stored. wasEmpty reads the
                            // previous text, so a first typed 7 or 8 is treated as the country
                            // code and dropped.
                            OutlinedTextField(
                                value = phone,
                                onValueChange = {
                                    phone = maskLoginPhoneInput(it, wasEmpty = phone.text.isEmpty())
                                    openError = null
                                },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Телефон") },
                                placeholder = { Text("Номер телефона") },
                                leadingIcon = { Icon(Icons.Filled.Phone, contentDescription = null) },
                                visualTransformation = loginPhoneMask,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                                singleLine = true,
                            )
                            // The whole row is the toggle target and carries checkbox semantics.
                            // The Checkbox therefore gets a null onCheckedChange, only mirrors
                            // agreed and does not handle clicks itself.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .toggleable(
                                        value = agreed,
                                        role = Role.Checkbox,
                                    ) { agreed = it },
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Checkbox(
                                    checked = agreed,
                                    onCheckedChange = null,
                                    modifier = Modifier.padding(8.dp),
                                )
                                Text(
                                    "Согласен на обработку персональных данных",
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            // The privacy page address is built by stripping the trailing API path
                            // from the base address and appending the page name. A launch failure
                            // puts its message in openError, and a successful launch clears it.
                            TextButton(
                                onClick = {
                                    openError = openExternal(
                                        context,
                                        Intent.ACTION_VIEW,
                                        "https://master-cabinet.example/api".removeSuffix("/api") + "/privacy.html",
                                        "Не удалось открыть политику конфиденциальности.",
                                    )
                                },
                                contentPadding = PaddingValues(horizontal = 0.dp),
                            ) { Text("Открыть политику конфиденциальности") }
                            // The model's error belongs to the last submitted number, so it is
                            // hidden as soon as the field text differs from submittedPhone.
                            val phoneError = current.error?.takeIf { submittedPhone == phone.text }
                            phoneError?.let { LoginError(it) }
                            openError?.let { LoginError(it) }
                            // The button stays disabled until consent is given and
                            // normalizeLoginPhone returns a non-null value for the digits.
                            val canStart = agreed && normalizeLoginPhone(phone.text) != null
                            // Clears focus to close the keyboard, records the submitted digits and
                            // passes the raw string of at most ten digits, with the consent flag,
                            // to the model.
                            Button(
                                onClick = {
                                    focusManager.clearFocus()
                                    submittedPhone = phone.text
                                    openError = null
                                    model.start(phone.text, agreed)
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 52.dp),
                                enabled = canStart,
                            ) { Text("Получить номер") }
                        }
                        // While the model is starting, the only action offered is cancellation,
                        // which goes straight to the model.
                        CallLoginViewModel.State.Starting -> {
                            LoginProgress("Готовим номер для звонка…")
                            TextButton(onClick = model::cancel) { Text("Отмена") }
                        }
                        is CallLoginViewModel.State.Waiting -> {
                            Text("Подтвердите вход", style = MaterialTheme.typography.headlineSmall)
                            Text("Позвоните с номера, который указали. Звонок бесплатный.")
                            Text(
                                current.attempt.label,
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.SemiBold,
                            )
                            CallTimeRemaining(current.attempt.deadline)
                            // connectionLost changes only the progress text. The dial button,
                            // countdown and cancel stay available.
                            LoginProgress(
                                if (current.connectionLost) "Восстанавливаем соединение…"
                                else "Ожидаем подтверждения звонка…",
                            )
                            openError?.let { LoginError(it) }
                            // ACTION_DIAL opens the dialer with the attempt's number filled in and
                            // leaves placing the call to the user.
                            Button(
                                onClick = {
                                    openError = openExternal(
                                        context,
                                        Intent.ACTION_DIAL,
                                        "tel:${current.attempt.phone}",
                                        "Не удалось открыть приложение для звонков.",
                                    )
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 52.dp),
                            ) { Text("Позвонить сейчас") }
                            // Clears any dialer error before cancelling, so the error does not
                            // reappear in the Ready form.
                            TextButton(onClick = { openError = null; model.cancel() }) { Text("Отменить") }
                        }
                        else -> LoginProgress("Открываем кабинет…")
                    }
                }
            }
        }
    }
}

/** Starts the activity; returns [failure] when no app can handle it, otherwise null. */
private fun openExternal(context: Context, action: String, uri: String, failure: String): String? =
    try {
        // startActivity throws ActivityNotFoundException when nothing resolves the intent. The
        // caller stores the returned value, so a successful launch also clears an earlier error.
        context.startActivity(Intent(action, Uri.parse(uri)))
        null
    } catch (_: ActivityNotFoundException) {
        failure
    }

/**
 * Shows minutes and zero-padded seconds until the deadline, so 125 seconds left reads "Осталось
 * 2:05".
 */
@Composable
private fun CallTimeRemaining(deadline: Long) {
    // Recomputed from the elapsedRealtime-based deadline every second.
    val remaining by produceState(initialValue = remainingSeconds(deadline), key1 = deadline) {
        // The loop ends once zero is reached, so no timer keeps running after expiry. A new
        // deadline restarts the producer through key1, which first reads the new time left.
        value = remainingSeconds(deadline)
        while (value > 0) {
            delay(1_000)
            value = remainingSeconds(deadline)
        }
    }
    // Because remainingSeconds rounds up, 1500 ms left shows as 2 seconds. The expired text
    // appears only once the deadline has fully passed.
    val text = if (remaining > 0) {
        val minutes = remaining / 60
        val seconds = remaining % 60
        "Осталось $minutes:${seconds.toString().padStart(2, '0')}"
    } else {
        "Время на звонок истекло"
    }
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Whole seconds left until the elapsedRealtime-based [deadline], rounded up. */
private fun remainingSeconds(deadline: Long): Long =
    ((deadline - SystemClock.elapsedRealtime() + 999) / 1000).coerceAtLeast(0)

/**
 * Shows a small spinner with a message. The polite live region lets screen readers announce a
 * changed message without interrupting.
 */
@Composable
private fun LoginProgress(message: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        Text(message, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
    }
}

/**
 * Shows the error in the theme's error colour. It is also a polite live region, so a newly shown
 * error is announced.
 */
@Composable
private fun LoginError(message: String) {
    Text(
        message,
        color = MaterialTheme.colorScheme.error,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
    )
}

/**
 * Reduces any edit to at most ten national digits and keeps the cursor on the same digit. A
 * leading 7 or 8 is dropped as the country code when there are eleven or more digits, as with a
 * pasted "+7 (912) 345-67-89", or when it is the only digit typed into an empty field. Digits
 * beyond ten are cut off.
 */
private fun maskLoginPhoneInput(value: TextFieldValue, wasEmpty: Boolean): TextFieldValue {
    val digits = value.text.filter { it in '0'..'9' }
    val hasCountryPrefix = digits.firstOrNull() == '7' || digits.firstOrNull() == '8'
    val removedPrefix =
        if (hasCountryPrefix && (digits.length >= 11 || wasEmpty && digits.length == 1)) 1 else 0
    val significant = digits.drop(removedPrefix).take(10)
    // Returning the original value when nothing changed keeps its selection and composition
    // untouched.
    if (significant == value.text) return value

    // Maps a cursor offset in the raw input to the same digit position in the cleaned text.
    fun mapOffset(offset: Int): Int =
        (value.text.take(offset).count { it in '0'..'9' } - removedPrefix).coerceIn(0, significant.length)

    // Pasting "+7 (912) 345-67-89" with the cursor at 18 counts 11 digits before the cursor.
    // Removing the prefix gives 10, which places the cursor after the last digit of "9123456789".
    return TextFieldValue(
        text = significant,
        selection = TextRange(mapOffset(value.selection.start), mapOffset(value.selection.end)),
    )
}
