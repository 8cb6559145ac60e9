/*
 * Performs a cookie-authenticated request to a master API path, optionally with a JSON body. It
 * hands a 2xx connection to the caller's read lambda to produce the result. Other statuses become
 * a MasterResponseError carrying the code and what orderError derives from the connection. Other
 * exceptions become failures, cancellation is rethrown, and finally disconnects the connection.
 */
package ru.zenlevio.master.network

import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun ApiClient.masterRequest(
    path: String,
    method: String,
    token: String,
    body: JSONObject? = null,
    read: (HttpURLConnection) -> Any?
): Result<Any?> = withContext(Dispatchers.IO) {
    // path is appended after /master, so "/orders" targets $BASE_URL/master/orders.
    val url = URL("$BASE_URL/master$path")
    val connection = openConnection(url)
    try {
        connection.requestMethod = method
        connection.setRequestProperty("Cookie", "master_token=$token")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            BufferedWriter(OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use { it.write(body.toString()) }
        }
        val code = masterResponseCode(connection, token)
        if (code !in 200..299) {
            return@withContext Result.failure(ApiClient.MasterResponseError(code, orderError(connection, code)))
        }
        // read runs before finally disconnects, so it must consume the response stream itself.
        Result.success(read(connection))
    } catch (e: CancellationException) {
        // Cancellation must propagate instead of becoming a failed result
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    } finally {
        connection.disconnect()
    }
}
