/*
 * Marks an order as complete by POSTing its description and price as JSON to the order's complete
 * endpoint, with a master_token cookie, on the IO dispatcher. The response code comes from
 * ApiClient.masterResponseCode. Only 200 yields success(true); any other code, or any exception,
 * becomes a failure.
 */
package ru.zenlevio.master.network

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

private suspend fun completeMasterOrderBlock(
    orderId: Long,
    token: String,
    description: String,
    price: Double,
): Result<Boolean> =
    withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(ApiClient.BASE_URL + "/master/orders/$orderId/complete")
            connection = ApiClient.openConnection(url)
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Cookie", "master_token=$token")
            connection.doOutput = true
            
            val params = JSONObject()
            params.put("description", description)
            params.put("price", price)
            
            // No charset is given here, so the JSON text is encoded with the platform default
            // charset.
            val writer = OutputStreamWriter(connection.outputStream)
            writer.write(params.toString())
            writer.flush()
            writer.close()
            
            val responseCode = ApiClient.masterResponseCode(connection, token)
            // Only exactly 200 counts as success, so a 201 or 204 would be reported as "Ошибка:
            // 201" or "Ошибка: 204".
            if (responseCode == 200) {
                Result.success(true)
            } else {
                Result.failure(Exception("Ошибка: $responseCode"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            connection?.disconnect()
        }
    }
