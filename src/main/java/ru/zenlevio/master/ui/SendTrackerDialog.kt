/*
 * A dialog that takes a client phone number and a delivery channel, asks the backend for a tracker
 * link, then delivers that link by the chosen channel. Phone, channel, loading flag and error text
 * live in remembered state. The confirm button checks the phone's length and then launches a
 * coroutine that calls ApiClient.createTrackerLink. On success the link goes to WhatsApp, to the
 * clipboard plus a Telegram chat, to the clipboard alone, or (for SMS) is only announced by a
 * toast, and then onDismiss closes the dialog. On failure the exception message appears inside the
 * dialog, which stays open.
 */
package ru.zenlevio.master.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import ru.zenlevio.master.network.createTrackerLinkBlock

/**
 * token is passed unchanged to createTrackerLink, and onDismiss serves the outside-tap dismiss,
 * the cancel button and the close after a successful send.
 */
@Composable
fun SendTrackerDialog(
    token: String,
    onDismiss: () -> Unit
) {
    // Holds only digits, at most 11 of them, because onValueChange filters the input before
    // storing it.
    var phone by remember { mutableStateOf("") }
    // The same string is sent to the API and matched by the when below, and any value not matched
    // there falls into the SMS branch.
    var channel by remember { mutableStateOf("sms") } // "sms" | "whatsapp" | "telegram" | "copy"
    // While true, the confirm button is disabled, so a second request cannot start while one is
    // running.
    var isLoading by remember { mutableStateOf(false) }
    // Null hides the error text; it is set when validation fails or when the request fails.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // The request coroutine runs in this scope, which is tied to the dialog's place in
    // composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Ссылка на трекер") },
        text = {
            Column {
                Text(
                    "Введите телефон и выберите способ отправки",
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(12.dp))

                // Example: pasting "+7 (912) 345-67-89" is filtered to "79123456789", which has 11
                // digits and is accepted, while a result with 12 digits leaves phone as it was.
                OutlinedTextField(
                    value = phone,
                    onValueChange = { new ->
                        val normalized = new.filter { it.isDigit() }
                        // Longer input is ignored rather than truncated
                        if (normalized.length <= 11) phone = normalized
                    },
                    label = { Text("+7 / телефон клиента") },
                    placeholder = { Text("10–11 цифр; для WA/TG — с кодом страны") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                )

                Spacer(Modifier.height(12.dp))
                Text("Способ отправки:", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(6.dp))

                // Each whole row is the selectable target with the radio-button role, and the
                // RadioButton gets onClick = null so it does not take clicks of its own.
                Column(Modifier.selectableGroup()) {
                    listOf(
                        Triple("sms", "SMS", Icons.Outlined.Sms),
                        Triple("whatsapp", "WhatsApp", Icons.Outlined.ChatBubbleOutline),
                        Triple("telegram", "Telegram", Icons.AutoMirrored.Outlined.Send),
                        Triple("copy", "Копировать ссылку", Icons.Outlined.ContentCopy),
                    ).forEach { (value, label, icon) ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .height(48.dp)
                                .selectable(
                                    selected = (channel == value),
                                    onClick = { channel = value },
                                    role = Role.RadioButton
                                ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = (channel == value),
                                onClick = null
                            )
                            Icon(
                                icon,
                                contentDescription = null,
                                tint = if (channel == value) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.size(18.dp)
                            )
                            Text(label, modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                }

                // The spacer and the red text are composed only while an error message is set.
                errorMessage?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (phone.length < 10) {
                        // Fewer than 10 digits stops here and sends no request; the field already
                        // prevents more than 11.
                        errorMessage = "Введите телефон (10–11 цифр)"
                        return@TextButton
                    }
                    isLoading = true
                    errorMessage = null
                    scope.launch {
                        // A 10-digit number gets the country code 7 prepended
                        val fullPhone = if (phone.length == 10) "7$phone" else phone
                        // Example: "9123456789" is sent as "79123456789", while an 11-digit
                        // "89123456789" is sent unchanged with its leading 8.
                        val res = createTrackerLinkBlock(token, fullPhone, channel)
                        // Reset before branching, so the button is enabled again on failure as
                        // well as on success.
                        isLoading = false
                        if (res.isSuccess) {
                            // The !! relies on the success check, so a successful result holding
                            // null would throw here.
                            val url = res.getOrNull()!!
                            when (channel) {
                                "whatsapp" -> {
                                    // Uri.encode percent-encodes the message so that its spaces,
                                    // Cyrillic letters and the link's own characters stay inside
                                    // the text query parameter.
                                    val text = Uri.encode("Ссылка на трекер заказа: $url")
                                    // Открываем WhatsApp с префиллом
                                    val waUri = Uri.parse("https://wa.me/$fullPhone?text=$text")
                                    val intent = Intent(Intent.ACTION_VIEW, waUri)
                                    context.startActivity(intent)
                                }
                                "telegram" -> {
                                    // Скопируем ссылку в буфер и откроем чат с контактом.
                                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    // The link is copied before the chat opens because the t.me
                                    // address carries only the phone number and no message text.
                                    cm.setPrimaryClip(ClipData.newPlainText("Ссылка", url))
                                    // The plus sign followed by the digits forms t.me's
                                    // phone-number address, which uses the same fullPhone as
                                    // WhatsApp.
                                    val tgUri = Uri.parse("https://t.me/+$fullPhone")
                                    context.startActivity(Intent(Intent.ACTION_VIEW, tgUri))
                                    Toast.makeText(context, "Ссылка скопирована в буфер", Toast.LENGTH_LONG).show()
                                }
                                "copy" -> {
                                    // Same clipboard copy as the Telegram branch, but nothing is
                                    // opened afterwards.
                                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    cm.setPrimaryClip(ClipData.newPlainText("Ссылка", url))
                                    Toast.makeText(context, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
                                }
                                else -> {
                                    // По API уже отправлено SMS
                                    Toast.makeText(context, "SMS отправлено клиенту", Toast.LENGTH_SHORT).show()
                                }
                            }
                            // Reached for every channel, but only after a successful result, so a
                            // failed request keeps the dialog open with its error.
                            onDismiss()
                        } else {
                            // If the exception carries no message, this sets null, which hides the
                            // error text.
                            errorMessage = res.exceptionOrNull()?.message
                        }
                    }
                },
                enabled = !isLoading
            ) {
                // While a request runs, the spinner replaces the button label.
                if (isLoading) CircularProgressIndicator(modifier = Modifier.size(16.dp))
                else Text("Отправить")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        }
    )
}
