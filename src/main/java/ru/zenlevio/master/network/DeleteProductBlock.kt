/*
 * Deletes a shop product by id with a DELETE request carrying a master_token cookie, on the IO
 * dispatcher. Only a 200 status returns success(true); other codes and exceptions become failures.
 */
package ru.zenlevio.master.network

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun deleteProductBlock(
    productId: Long,
    token: String,
): Result<Boolean> =
    withContext(Dispatchers.IO) {
        try {
            val url = URL(ApiClient.BASE_URL + "/master/shop/products/$productId")
            val connection = ApiClient.openConnection(url)
            connection.requestMethod = "DELETE"
            connection.setRequestProperty("Cookie", "master_token=$token")
            
            val responseCode = ApiClient.masterResponseCode(connection, token)
            if (responseCode == 200) {
                Result.success(true)
            } else {
                // Any status other than 200, including 204, ends up here with only the numeric
                // code in the message.
                Result.failure(Exception("Ошибка: $responseCode"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
