/*
 * Requests the attribute list for one category and returns the raw response body on HTTP 200,
 * otherwise a failure carrying the status code.
 */
package ru.zenlevio.master.network

import java.net.URL

internal suspend fun fetchAttributes(categoryId: Long): Result<String> = try {
    val url = URL("${ApiClient.BASE_URL}/shop/attributes?category_id=$categoryId")
    val conn = ApiClient.openConnection(url)
    conn.requestMethod = "GET"
    val code = conn.responseCode
    if (code == 200) {
        Result.success(conn.inputStream.bufferedReader().readText())
    } else {
        Result.failure(Exception("Ошибка: $code"))
    }
} catch (e: Exception) {
    Result.failure(e)
}
