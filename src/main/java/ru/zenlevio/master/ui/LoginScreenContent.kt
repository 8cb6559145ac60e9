/*
 * Holds login-screen composable lambdas that read no parameters or state, each built once as a
 * property of a single object so every caller reuses the same instance. Two groups exist: plain
 * lambdas for an icon badge and the phone field's label, placeholder and leading icon, and
 * RowScope lambdas that fit the row-shaped content slot of Material3 buttons.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhoneInTalk
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable lambdas of the login screen that capture no state. */
internal object LoginScreenContent {

    /** Verified-user icon centred in a 56 dp box. */
    internal val verifiedUserIcon: @Composable () -> Unit = {
        Box(
            modifier = Modifier.size(56.dp),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it rather than announce it.
            Icon(
                imageVector = Icons.Outlined.VerifiedUser,
                contentDescription = null,
            )
        }
    }

    /** Label of the phone number field. */
    internal val phoneLabel: @Composable () -> Unit = {
        Text(text = "Номер телефона")
    }

    /** Placeholder of the phone number field. */
    internal val phonePlaceholder: @Composable () -> Unit = {
        Text(
            text = "+7 (999) 123-45-67"
        )
    }

    /** Leading icon of the phone number field. */
    internal val phoneLeadingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Smartphone,
            contentDescription = null,
        )
    }

    /**
     * The RowScope receiver is what lets this plain Text be passed where a button expects row
     * content; a receiverless lambda would not type-check there.
     */
    internal val privacyPolicyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Политика конфиденциальности")
    }

    /**
     * Same RowScope shape as the other button labels, holding only a Text with no icon.
     */
    internal val getCallNumberLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Получить номер для звонка")
    }

    /**
     * Text only, with no icon or spacing, unlike the call button content below.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /** Call button content: icon, gap, then text. */
    internal val callButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.PhoneInTalk,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))

        Text(text = "Позвонить")
    }

    /**
     * Another text-only RowScope label; an icon would need its own Spacer, as in the call button
     * above.
     */
    internal val changeNumberLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Изменить номер")
    }
}
