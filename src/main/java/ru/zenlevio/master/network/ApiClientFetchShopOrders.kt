/*
 * Fetches the master's shop orders as raw response text on the IO dispatcher. It sends the token
 * as the master_token cookie and returns a failed Result for non-200 statuses and for thrown
 * exceptions instead of throwing.
 */
package ru.zenlevio.master.network

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.getShopOrders(status: String?, token: String): Result<String> = withContext(Dispatchers.IO) {
    var connection: HttpURLConnection? = null
    try {
        // A null status requests all orders, while "new" appends ?status=new.
        val query = if (status != null) "?status=$status" else ""
        val urlString = "$BASE_URL/master/shop/orders$query"
        val url = URL(urlString)
        connection = openConnection(url)
        connection.requestMethod = "GET"
        connection.setRequestProperty("Cookie", "master_token=$token")
        val responseCode = masterResponseCode(connection, token)
        // Only exactly 200 counts as success, so 201 or 204 also become failures.
        if (responseCode == 200) {
            val responseText = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            Result.success(responseText)
        } else {
            Result.failure(Exception("Ошибка: $responseCode"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    } finally {
        connection?.disconnect()
    }
}
