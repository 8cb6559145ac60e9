/*
 * Runs one HTTP call against ApiClient.BASE_URL plus a path on the IO dispatcher and wraps the
 * outcome in a Result. A non-null json makes it a POST with a UTF-8 JSON body; otherwise the
 * connection keeps its default method. A 2xx status hands the still-open connection to parse, and
 * any other status becomes a MasterResponseError built from ApiClient.orderError. Cancellation is
 * rethrown, any other exception becomes a failure, and the connection is disconnected on every
 * path.
 */
package ru.zenlevio.master.network

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

private suspend fun <T> apiRequestBlock(
    path: String,
    clientCookie: String?,
    json: JSONObject?,
    parse: (HttpURLConnection) -> T,
): Result<T> =
    withContext(Dispatchers.IO) {
        val url = URL(ApiClient.BASE_URL + path)
        val conn = ApiClient.openConnection(url)
        try {
            // Redirects are not followed, so a 3xx status falls outside 200..299 and is reported
            // as a MasterResponseError.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            clientCookie?.let { conn.setRequestProperty("Cookie", "client_token=$it") }

            if (json != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).buffered().use { it.write(json.toString()) }
            }

            val code = conn.responseCode
            if (code in 200..299) {
                // An exception thrown by parse is caught below and returned as a failure.
                Result.success(parse(conn))
            } else {
                Result.failure(
                    ApiClient.MasterResponseError(code, ApiClient.orderError(conn, code))
                )
            }
        } catch (e: CancellationException) {
            // The general catch would otherwise turn cancellation into a Result.failure and stop
            // it from reaching the coroutine.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            // This runs after parse returns, so parse must read everything it needs from the
            // connection before returning.
            conn.disconnect()
        }
    }
