/*
 * Fetches the shop category list for the token's session and returns the raw body on 200; any
 * other code or thrown exception becomes a failure.
 */
package ru.zenlevio.master.network

import java.net.URL

internal suspend fun fetchCategories(token: String): Result<String> = try {
    val url = URL("${ApiClient.BASE_URL}/shop/categories")
    val conn = ApiClient.openConnection(url)
    conn.requestMethod = "GET"
    conn.setRequestProperty("Cookie", "master_token=$token")
    val code = ApiClient.masterResponseCode(conn, token)
    if (code == 200) {
        Result.success(conn.inputStream.bufferedReader().readText())
    } else {
        Result.failure(Exception("Ошибка: $code"))
    }
} catch (e: Exception) {
    Result.failure(e)
}
