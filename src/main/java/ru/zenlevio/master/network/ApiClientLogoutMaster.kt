/*
 * Posts a logout for the given master token on the IO dispatcher and returns Unit whatever the
 * outcome.
 */
package ru.zenlevio.master.network

import java.io.IOException
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.logoutMaster(token: String) = withContext(Dispatchers.IO) {
    val url = URL("$BASE_URL/master/logout")
    val connection = openConnection(url)
    try {
        connection.requestMethod = "POST"
        connection.setRequestProperty("Cookie", "master_token=$token")
        // Reading responseCode sends the request, and its value and any IOException are discarded.
        connection.responseCode
    } catch (_: IOException) {
    } finally {
        connection.disconnect()
    }
    Unit
}
