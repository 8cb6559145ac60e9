/*
 * Fetches the master's own products, optionally narrowed by category and attribute filters sent as
 * query parameters, and returns the raw body on 200.
 */
package ru.zenlevio.master.network

import java.net.URL
import java.net.URLEncoder

internal suspend fun fetchMyProducts(categoryId: Long?, filters: Map<String, String>, token: String): Result<String> = try {
    val params = mutableListOf<String>()
    if (categoryId != null) params.add("category_id=$categoryId")
    for ((slug, value) in filters) {
        // Empty values are skipped and only values are URL-encoded; for example {"color": "red"}
        // adds attr_color=red.
        if (value.isNotEmpty()) params.add("attr_$slug=${URLEncoder.encode(value, "UTF-8")}")
    }
    // With no category and no non-empty filter, the URL gets no "?" at all.
    val url = URL("${ApiClient.BASE_URL}/master/shop/my-products" + if (params.isNotEmpty()) "?" + params.joinToString("&") else "")
    val conn = ApiClient.openConnection(url)
    conn.requestMethod = "GET"
    conn.setRequestProperty("Cookie", "master_token=$token")
    val code = ApiClient.masterResponseCode(conn, token)
    if (code == 200) {
        Result.success(conn.inputStream.bufferedReader().readText())
    } else {
        Result.failure(Exception("Ошибка: $code"))
    }
} catch (e: Exception) {
    Result.failure(e)
}
