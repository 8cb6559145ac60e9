/*
 * Keeps the master's session token and the last known online status in the app's private
 * SharedPreferences, so a session survives a restart until logout or expiry clears it.
 */
package ru.zenlevio.master.data

import android.content.Context

class TokenManager(context: Context) {
    private val prefs = context.getSharedPreferences("master_session", Context.MODE_PRIVATE)

    fun getToken(): String? = prefs.getString("token", null)

    fun saveToken(token: String) {
        prefs.edit().putString("token", token).apply()
    }

    fun getOnLine(): Boolean = prefs.getBoolean("is_on_line", false)

    fun saveOnLine(isOnLine: Boolean) {
        prefs.edit().putBoolean("is_on_line", isOnLine).apply()
    }

    // Вход по паролю больше не используется: удаляем сохранённые для него телефон и пароль.
    fun removeLegacyCredentials() {
        prefs.edit().remove("phone").remove("password").apply()
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }
}
