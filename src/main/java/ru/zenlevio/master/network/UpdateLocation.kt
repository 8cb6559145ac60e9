/*
 * Posts the master's coordinates and online flag as a JSON object that holds only the non-null
 * arguments. Passing only isOnLine changes the status without sending a location. Only code 200
 * yields success(true).
 */
package ru.zenlevio.master.network

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

suspend fun updateLocation(token: String, lat: Double?, lng: Double?, isOnLine: Boolean?): Result<Boolean> {
    var connection: HttpURLConnection? = null
    return try {
        val url = URL(ApiClient.BASE_URL + "/master/location")
        connection = ApiClient.openConnection(url)
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Cookie", "master_token=$token")
        connection.doOutput = true

        val body = JSONObject()
        // With lat=55.7, lng=null and isOnLine=true the body is {"lat":55.7,"on_line":true}; if
        // every argument is null, {} is sent.
        if (lat != null) body.put("lat", lat)
        if (lng != null) body.put("lng", lng)
        if (isOnLine != null) body.put("on_line", isOnLine)

        val writer = OutputStreamWriter(connection.outputStream)
        writer.write(body.toString())
        writer.flush()
        // Closing the writer ends the request body before the response code is read.
        writer.close()

        val code = ApiClient.masterResponseCode(connection, token)
        // Any other code, including other 2xx codes, gives a generic failure.
        if (code == 200) Result.success(true) else Result.failure(Exception("Ошибка"))
    } catch (e: Exception) {
        Result.failure(e)
    } finally {
        connection?.disconnect()
    }
}
