/*
 * Shows a master's account card and an editable payout-details card, both loaded through ApiClient
 * with the given token. Each card has three states: loading while its result is null, an error
 * with a retry button, or content. All state is remembered per token, so a new token starts from
 * empty state and reloads. Phone and bank input are normalized on every recomposition and compared
 * with the loaded details to decide whether Save is enabled. A save runs in the screen's coroutine
 * scope and, on success, becomes the new baseline.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.zenlevio.master.network.ApiClient

@Composable
fun MasterProfileScreen(token: String) {
    // Keyed by token, like the state below it, so a new token discards old results, typed input
    // and feedback. A null value means the load is still running.
    val profile = remember(token) { mutableStateOf<Result<ApiClient.MasterProfile>?>(null) }
    val payout = remember(token) { mutableStateOf<Result<ApiClient.PayoutDetails>?>(null) }
    val phone = remember(token) { mutableStateOf("") }
    val bank = remember(token) { mutableStateOf("") }
    val saving = remember(token) { mutableStateOf(false) }
    // Incrementing a retry counter changes the key of its LaunchedEffect, which cancels any
    // running load and starts a new one.
    val profileRetry = remember(token) { mutableIntStateOf(0) }
    val payoutRetry = remember(token) { mutableIntStateOf(0) }
    // Null means there is no message to show. Every edit of either field resets it to null, so an
    // old result does not stay under changed input.
    val feedback = remember(token) { mutableStateOf<Result<Unit>?>(null) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(token, profileRetry.intValue) {
        // Resetting to null first makes a retry show the spinner again, not the previous error,
        // while the request runs.
        profile.value = null
        profile.value = ApiClient.getMasterProfile(token)
    }

    LaunchedEffect(token, payoutRetry.intValue) {
        payout.value = null
        val result = ApiClient.getPayoutDetails(token)
        // The fields are filled only on success, and before payout is set, so the form first
        // appears already holding the server values. A retry or reload overwrites any unsaved
        // typing.
        result.getOrNull()?.let {
            phone.value = it.phone
            bank.value = it.bank
        }
        payout.value = result
    }

    val normalizedPhone = normalizePayoutPhone(phone.value)
    val bankTrimmed = bank.value.trim()
    val details = payout.value?.getOrNull()
    // The input is compared in normalized and trimmed form. For example, typing "8 (912)
    // 345-67-89" when the server holds "79123456789" normalizes to the same value, so the form is
    // not dirty.
    val dirty = details != null && (normalizedPhone != details.phone || bankTrimmed != details.bank)
    // Code points are counted instead of UTF-16 chars, so a character that needs a surrogate pair
    // counts once toward the 100 limit.
    val bankValid = bankTrimmed.isNotBlank() && bankTrimmed.codePointCount(0, bankTrimmed.length) <= 100

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ProfileHeading(
                    icon = Icons.Outlined.PersonOutline,
                    title = "Аккаунт мастера",
                )
                // The profile card has no editing. On success, blank name or phone values are
                // simply not shown.
                when (val value = profile.value) {
                    null -> CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    else -> value.fold(
                        onSuccess = {
                            if (it.name.isNotBlank()) Text(it.name, style = MaterialTheme.typography.titleLarge)
                            if (it.phone.isNotBlank()) Text(it.phone)
                        },
                        onFailure = {
                            Text(
                                "Не удалось загрузить профиль.",
                                color = MaterialTheme.colorScheme.error,
                            )
                            TextButton(onClick = { profileRetry.intValue += 1 }) { Text("Повторить") }
                        },
                    )
                }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                ProfileHeading(
                    icon = Icons.Outlined.AccountBalance,
                    title = "Реквизиты СБП",
                )
                Text(
                    text = "Их увидит исполнитель, которому передан заказ со ставкой.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Order matters here. A null payout means loading, while a non-null payout with
                // null details can only be a failed Result.
                when {
                    payout.value == null -> CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    details == null -> {
                        Text(
                            text = "Не удалось загрузить реквизиты.",
                            color = MaterialTheme.colorScheme.error,
                        )
                        TextButton(onClick = { payoutRetry.intValue += 1 }) { Text("Повторить") }
                    }
                    else -> {
                        // An empty or blank phone is not marked as an error. Save stays disabled
                        // anyway, because normalizedPhone is null for it.
                        val phoneError = phone.value.isNotBlank() && normalizedPhone == null
                        OutlinedTextField(
                            value = phone.value,
                            onValueChange = {
                                phone.value = it
                                feedback.value = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !saving.value,
                            label = { Text("Телефон") },
                            isError = phoneError,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            singleLine = true,
                        )
                        // Same pattern as the phone field. Whitespace-only input is marked as an
                        // error, but an empty field is not.
                        OutlinedTextField(
                            value = bank.value,
                            onValueChange = {
                                bank.value = it
                                feedback.value = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !saving.value,
                            label = { Text("Банк") },
                            isError = bank.value.isNotEmpty() && !bankValid,
                            singleLine = true,
                        )
                        feedback.value?.let { result ->
                            Text(
                                text = if (result.isSuccess) {
                                    "Реквизиты сохранены"
                                } else {
                                    // A failed save shows the exception's own message when there
                                    // is one, otherwise a fixed fallback text.
                                    result.exceptionOrNull()?.message ?: "Не удалось сохранить реквизиты."
                                },
                                color = if (result.isSuccess) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.error
                                },
                            )
                        }
                        // The normalizedPhone guard repeats the enabled condition. The values
                        // captured here come from the composition in which the button was pressed.
                        Button(
                            onClick = {
                                val nextPhone = normalizedPhone ?: return@Button
                                saving.value = true
                                feedback.value = null
                                scope.launch {
                                    // The server receives the normalized phone and trimmed bank,
                                    // not the raw field text.
                                    val next = ApiClient.PayoutDetails(nextPhone, bankTrimmed)
                                    feedback.value = ApiClient.savePayoutDetails(token, next)
                                    // Cleared whatever the result, so a failed save re-enables the
                                    // fields and the button for another try.
                                    saving.value = false
                                    // On success, the saved values become the baseline and are
                                    // written back into the fields, so dirty turns false and the
                                    // user sees the normalized phone. On failure the user's input
                                    // is kept.
                                    if (feedback.value?.isSuccess == true) {
                                        payout.value = Result.success(next)
                                        phone.value = next.phone
                                        bank.value = next.bank
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !saving.value && dirty && normalizedPhone != null && bankValid,
                        ) {
                            // The spinner replaces the label while saving, so the button keeps its
                            // place in the layout.
                            if (saving.value) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    color = MaterialTheme.colorScheme.onPrimary,
                                )
                            } else {
                                Text("Сохранить")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the heading used by both cards: an icon and a title in one row.
 */
@Composable
private fun ProfileHeading(
    icon: ImageVector,
    title: String,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The null contentDescription marks the icon as decorative. The title next to it carries
        // the meaning.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(text = title, style = MaterialTheme.typography.titleMedium)
    }
}

// Keeps ASCII digits and brings the number to the 7XXXXXXXXXX form; null if it can't be.
private fun normalizePayoutPhone(value: String): String? {
    // Drops everything except ASCII digits, so "+", spaces, brackets and dashes do not matter.
    val digits = value.filter { it in '0'..'9' }
    return when {
        // Ten digits are taken as a number without its country prefix. For example, "912
        // 345-67-89" becomes "79123456789".
        digits.length == 10 -> "7$digits"
        // An eleven-digit number starting with 8 has that digit replaced by 7, and one starting
        // with 7 is kept as it is. Any other length or leading digit, such as twelve digits, gives
        // null.
        digits.length == 11 && digits.first() in "78" -> "7${digits.drop(1)}"
        else -> null
    }
}
