/*
 * Requests a tracker link for a client's phone and a channel by POSTing JSON with a master_token
 * cookie, and returns the "url" field of the response. On a status other than 200, the failure
 * message is the server's error body when one exists, or "Ошибка: <code>" otherwise. Any
 * exception, including bad or missing JSON in a 200 response, is returned as a failure.
 */
package ru.zenlevio.master.network

import java.io.OutputStreamWriter
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun createTrackerLinkBlock(
    token: String,
    clientPhone: String,
    channel: String,
): Result<String> =
    withContext(Dispatchers.IO) {
        try {
            val url = URL(ApiClient.BASE_URL + "/master/tracker-link")
            val connection = ApiClient.openConnection(url)
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Cookie", "master_token=$token")
            connection.doOutput = true

            val body = JSONObject()
            body.put("phone", clientPhone)
            body.put("channel", channel)
            
            // Without a charset argument the JSON is encoded in the platform default charset,
            // which matters for non-ASCII phone or channel text.
            val writer = OutputStreamWriter(connection.outputStream)
            writer.write(body.toString())
            writer.flush()
            writer.close()

            val responseCode = ApiClient.masterResponseCode(connection, token)
            if (responseCode == 200) {
                val reader = connection.inputStream.bufferedReader()
                val response = reader.readText()
                val json = JSONObject(response)
                // getString throws JSONException if "url" is absent, and the catch below turns
                // that into a failure.
                Result.success(json.getString("url"))
            } else {
                val errorStream = connection.errorStream
                // The fallback applies only when errorStream is null; an empty error body gives an
                // exception with an empty message.
                val error =
                    errorStream?.bufferedReader()?.readText() ?: "Ошибка: $responseCode"
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
