/*
 * Reads the master's own profile using the token cookie and returns its "on_line" flag, turning
 * non-200 codes and thrown errors into failures.
 */
package ru.zenlevio.master.network

import java.io.IOException
import java.net.URL
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun fetchAvailability(token: String): Result<Boolean> {
    val url = URL("${ApiClient.BASE_URL}/master/me")
    val conn = ApiClient.openConnection(url)
    // The connection is opened before try so that finally can disconnect it on every path,
    // including rethrown cancellation.
    return try {
    conn.setRequestProperty("Cookie", "master_token=$token")
    val code = ApiClient.masterResponseCode(conn, token)
    if (code == 200) {
        val response = conn.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(response)
        // If "on_line" is missing or not boolean, getBoolean throws and the catch below returns it
        // as a failure.
        Result.success(json.getBoolean("on_line"))
    } else {
        Result.failure(IOException("Ошибка: $code"))
    }
    } catch (e: CancellationException) {
        throw e  // ВАЖНО: никогда не «проглатывать» CancellationException
    } catch (e: Exception) {
        Result.failure(e)
    } finally {
        conn.disconnect()
    }
}
