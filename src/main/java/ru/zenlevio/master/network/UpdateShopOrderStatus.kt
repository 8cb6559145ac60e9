/*
 * Sets a shop order's status by writing a one-field JSON body, closing it, and only then reading
 * the response code. Only code 200 counts as success. The failure message includes the code, such
 * as "Ошибка: 404".
 */
package ru.zenlevio.master.network

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

// PATCH /master/shop/orders/{id}, {"status": "..."}.
suspend fun updateShopOrderStatus(orderId: Long, token: String, newStatus: String): Result<Boolean> {
    var connection: HttpURLConnection? = null
    return try {
        val url = URL(ApiClient.BASE_URL + "/master/shop/orders/$orderId")
        connection = ApiClient.openConnection(url)
        connection.requestMethod = "PATCH"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Cookie", "master_token=$token")
        connection.doOutput = true

        val body = JSONObject()
        // newStatus is sent unchanged, with no check against a list of known values here.
        body.put("status", newStatus)

        val writer = OutputStreamWriter(connection.outputStream)
        writer.write(body.toString())
        writer.flush()
        writer.close()

        val code = ApiClient.masterResponseCode(connection, token)
        // A 204 or any other non-200 code is reported as a failure.
        if (code == 200) Result.success(true) else Result.failure(Exception("Ошибка: $code"))
    } catch (e: Exception) {
        // Any exception from building the URL, opening the connection or writing the body is
        // returned as a failed Result instead of being thrown.
        Result.failure(e)
    } finally {
        connection?.disconnect()
    }
}
