/*
 * Loads the master's orders as raw response text, mapping 401 to a "session expired" failure and
 * every other non-200 code to a generic error with the code.
 */
package ru.zenlevio.master.network

import java.net.URL

internal suspend fun fetchMyOrders(token: String): Result<String> = try {
    val url = URL("${ApiClient.BASE_URL}/master/my-orders")
    val conn = ApiClient.openConnection(url)
    conn.requestMethod = "GET"
    conn.setRequestProperty("Cookie", "master_token=$token")

    val code = ApiClient.masterResponseCode(conn, token)
    when (code) {
        200 -> Result.success(conn.inputStream.bufferedReader().readText())
        401 -> Result.failure(Exception("Сессия истекла"))
        else -> Result.failure(Exception("Ошибка: $code"))
    }
} catch (e: Exception) {
    Result.failure(e)
}
