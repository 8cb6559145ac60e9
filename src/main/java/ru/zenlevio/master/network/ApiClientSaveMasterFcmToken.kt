/*
 * Registers a push token for the master on the IO dispatcher. It POSTs a JSON object with key
 * token, authenticated by the master_token cookie, and turns non-200 statuses and exceptions into
 * failed Results.
 */
package ru.zenlevio.master.network

import java.io.OutputStreamWriter
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun ApiClient.saveMasterFcmToken(token: String, fcmToken: String): Result<Boolean> = withContext(Dispatchers.IO) {
    val urlString = "$BASE_URL/master/push-token"
    try {
        val url = URL(urlString)
        val connection = openConnection(url)
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Cookie", "master_token=$token")
        connection.doOutput = true
        val body = JSONObject().apply {
            put("token", fcmToken)
        }
        // Without a charset argument this writer uses the platform default encoding, and closing
        // it completes the body before the status is read.
        val writer = OutputStreamWriter(connection.outputStream)
        writer.write(body.toString())
        writer.flush()
        writer.close()
        val code = masterResponseCode(connection, token)
        // Only exactly 200 counts as success, and every other code yields the same generic
        // failure.
        if (code == 200) Result.success(true)
        else Result.failure(Exception("Ошибка"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
