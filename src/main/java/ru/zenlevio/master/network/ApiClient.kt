/*
 * Wraps the backend's HTTP endpoints in suspend functions that run blocking HttpURLConnection
 * calls on Dispatchers.IO and report the outcome as a Result. Most token-bearing calls go through
 * masterRequest, which sends the bearer token and any JSON body. It publishes the token to
 * expiredSession on a 401 and turns any non-2xx status into a MasterResponseError carrying the
 * server's error text. The call-based sign-in uses apiRequest, which sends no bearer token. The
 * auth id from startMasterCall is polled with getMasterCallStatus, whose Confirmed result holds
 * the client cookie that finishMasterCall sends to obtain the master_token cookie. Many other
 * functions build their connection inline and apply their own status rules, such as exactly 200,
 * 201 or 204, or any 2xx.
 */
package ru.zenlevio.master.network

import android.net.Uri
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP-клиент бэкенда приложения мастера.
 */
object ApiClient {
    private const val TAG = "ApiClient"
    /**
     * Every path below starts with "/" and is appended directly, so "/me" becomes BASE_URL
     * followed by "/me". The system property zenlevio.api.url points it at another server.
     */
    internal val BASE_URL = System.getProperty("zenlevio.api.url") ?: "https://backend.example/api"
    /**
     * The only writer is masterResponseCode, and nothing in this object resets it to null. Because
     * StateFlow drops a value equal to the current one, repeated 401s for the same token emit
     * once.
     */
    private val _expiredSession = MutableStateFlow<String?>(null)
    // Хранит токен сессии, получившей ответ 401.
    val expiredSession: StateFlow<String?> = _expiredSession.asStateFlow()

    /**
     * Reading responseCode sends the request if it has not gone out yet. Functions that read
     * responseCode directly do not update expiredSession on a 401.
     */
    private fun HttpURLConnection.masterResponseCode(token: String): Int {
        val code = responseCode
        if (code == 401) _expiredSession.value = token
        return code
    }

    internal fun masterResponseCode(conn: HttpURLConnection, token: String): Int = conn.masterResponseCode(token)

    internal fun orderError(conn: HttpURLConnection, code: Int): String = conn.orderError(code)

    /**
     * Timeouts are in milliseconds. When one expires, a SocketTimeoutException (an IOException) is
     * raised, and the callers' runCatching turns it into a failed Result.
     */
    internal fun openConnection(url: URL): HttpURLConnection {
        return (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
        }
    }

    data class MasterProfile(val name: String, val phone: String)

    /**
     * optString turns a missing name or phone into an empty string rather than a failure.
     */
    suspend fun getMasterProfile(token: String): Result<MasterProfile> = masterRequest(
        token = token, path = "/me", method = "GET",
    ) { conn ->
        JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).let {
            MasterProfile(name = it.optString("name"), phone = it.optString("phone"))
        }
    }

    data class PayoutDetails(val phone: String, val bank: String)

    suspend fun getPayoutDetails(token: String): Result<PayoutDetails> = masterRequest(
        token = token, path = "/payout", method = "GET",
    ) { conn ->
        JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).let {
            // Unlike the profile, getString throws JSONException when phone or bank is absent, so
            // the Result fails.
            PayoutDetails(phone = it.getString("phone"), bank = it.getString("bank"))
        }
    }

    /**
     * The response body is not read; any 2xx status counts as success.
     */
    suspend fun savePayoutDetails(token: String, details: PayoutDetails): Result<Unit> = masterRequest(
        token = token, path = "/payout", method = "PUT",
        body = JSONObject().put("phone", details.phone).put("bank", details.bank),
    ) { Unit }

    /**
     * Only exactly 200 passes. A 204, for example, fails with IllegalStateException("HTTP 204"),
     * and a 401 also updates expiredSession.
     */
    suspend fun getAvailability(token: String): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val conn = openConnection(URL("$BASE_URL/availability"))
                .apply { requestMethod = "GET"; setRequestProperty("Authorization", "Bearer $token") }
            try {
                // The second responseCode read in the message returns the code already received;
                // it does not send another request.
                check(conn.masterResponseCode(token) == 200) { "HTTP ${conn.responseCode}" }
                JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                    .getBoolean("isOnLine")
            } finally { conn.disconnect() }
        }
    }

    /**
     * The call returns nothing, and every exception is absorbed by runCatching, so the caller
     * cannot tell whether logout reached the server.
     */
    suspend fun logoutMaster(token: String) {
        withContext(Dispatchers.IO) {
            runCatching {
                val conn = openConnection(URL("$BASE_URL/client/auth/logout")).apply {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Authorization", "Bearer $token")
                }
                // The output stream is opened and closed without writing any bytes, so the POST
                // carries an empty body; reading the response code sends it.
                try { conn.outputStream.use { }; conn.responseCode } finally { conn.disconnect() }
            }
        }
    }

    data class CallChallenge(val id: String, val phone: String, val label: String, val expiresIn: Int)

    /**
     * apiRequest picks POST because a body is given, and the consent flag is always sent as true.
     */
    suspend fun startMasterCall(phone: String): Result<CallChallenge> = apiRequest(
        path = "/client/auth/start",
        body = JSONObject().put("phone", phone).put("consent", true),
    ) { conn ->
        val data = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        /**
         * Only digits are kept, so "+1 (555) 010-9999" becomes "15550109999" (11 digits). That
         * passes the range check and is later sent as "+15550109999".
         */
        val digits = data.getString("call_phone").filter { it in '0'..'9' }
        // Номер для звонка принимается только из 10–15 цифр.
        require(digits.length in 10..15) { "Сервер вернул некорректный номер для звонка." }
        /**
         * getString and getInt throw JSONException when a key is missing. That failure, like the
         * require below, ends up in the returned Result.
         */
        val authId = data.getString("auth_id")
        val expiresIn = data.getInt("expires_in")
        require(authId.isNotBlank() && expiresIn > 0) {
            "Не удалось начать подтверждение звонком."
        }
        /**
         * When call_phone_pretty is missing or blank, the label falls back to the normalized
         * "+digits" form.
         */
        CallChallenge(authId, "+$digits", data.optString("call_phone_pretty").ifBlank { "+$digits" }, expiresIn)
    }

    /**
     * These are the three outcomes of one status poll: Confirmed carries the client_token cookie,
     * Pending carries the wait before the next poll, and Ended carries the text to show.
     */
    sealed interface CallStatus {
        data class Confirmed(val clientCookie: String) : CallStatus
        data class Pending(val retryAfter: Int) : CallStatus
        data class Ended(val message: String) : CallStatus
    }

    /**
     * The id is URI-encoded because it goes into the query string.
     */
    suspend fun getMasterCallStatus(id: String): Result<CallStatus> = apiRequest(
        path = "/client/auth/status?auth_id=${Uri.encode(id)}",
    ) { conn ->
        val data = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        // For "pending", retry_after is clamped to 3..10: 1 becomes 3, 30 becomes 10, and a
        // missing value gives 3. "confirmed" without a usable client_token cookie fails with
        // IllegalStateException. Any other status, including a missing one, becomes Ended with the
        // server message or a default prompt.
        when (data.optString("status")) {
            "pending" -> CallStatus.Pending(data.optInt("retry_after", 3).coerceIn(3, 10))
            "confirmed" -> CallStatus.Confirmed(conn.requireCookie("client_token"))
            else -> CallStatus.Ended(data.optString("message").ifBlank { "Начните вход заново." })
        }
    }

    /**
     * The client cookie obtained from a Confirmed status goes out as "client_token=<value>". The
     * result is the value of the master_token cookie from the response.
     */
    suspend fun finishMasterCall(id: String, clientCookie: String): Result<String> = apiRequest(
        path = "/master/login-by-call",
        body = JSONObject().put("auth_id", id),
        clientCookie = clientCookie,
    ) { it.requireCookie("master_token") }

    /**
     * Subclassing IOException lets canRetryCallStatus treat it like a transport error, with its
     * status code then deciding retryability.
     */
    internal class MasterResponseError(val code: Int, message: String) : IOException(message)

    /**
     * SocketTimeoutException gives true, MasterResponseError 503 gives true, and 404 gives false.
     * A JSONException or the IllegalStateException from requireCookie gives false, since neither
     * is an IOException.
     */
    internal fun canRetryCallStatus(error: Throwable): Boolean =
        // Повтор допускается только для транспортных IOException и ответов 5xx.
        error is java.io.IOException && (error !is MasterResponseError || error.code >= 500)

    /**
     * No Authorization header is sent, and a 401 does not update expiredSession because
     * responseCode is read directly. The read callback runs only on 2xx and must consume the
     * stream before disconnect runs in finally.
     */
    private suspend fun <T> apiRequest(
        path: String, body: JSONObject? = null, clientCookie: String? = null,
        read: (HttpURLConnection) -> T,
    ): Result<T> = withContext(Dispatchers.IO) {
        runCatching {
            val conn = openConnection(URL("$BASE_URL$path")).apply {
                // The method is implied by the body: no body means GET, any body means POST.
                requestMethod = if (body == null) "GET" else "POST"
                clientCookie?.let { setRequestProperty("Cookie", "client_token=$it") }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
            }
            try {
                // The body has to be written before the response code is requested, because the
                // connection cannot accept output once the response has been read.
                if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = conn.responseCode
                // orderError reads the error stream here, so the thrown message prefers the
                // server's own "error" text.
                if (code !in 200..299) throw MasterResponseError(code, conn.orderError(code))
                read(conn)
            } finally { conn.disconnect() }
        }
    }

    // Достаёт значение cookie с заданным именем из заголовков Set-Cookie.
    private fun HttpURLConnection.requireCookie(name: String): String {
        // Headers are matched case-insensitively, and the null key of the status-line entry never
        // matches. From "client_token=abc; Path=/" the part before ';' is "client_token=abc", and
        // the value is "abc". Text after the first '=' is kept whole, so "t=a=b" yields "a=b". The
        // first matching cookie wins. Blank values or values with control characters fall through
        // to the exception.
        return headerFields.entries.asSequence()
            .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
            .flatMap { it.value.asSequence() }
            .map { it.substringBefore(';').trim() }
            .firstOrNull { it.startsWith("$name=") }
            ?.substringAfter('=')
            ?.takeIf { value -> value.isNotBlank() && value.none(Char::isISOControl) }
            ?: throw IllegalStateException("Сервер не вернул сессию. Начните вход заново.")
    }

    /**
     * The raw body text is returned unparsed, and only exactly 200 counts as success.
     */
    suspend fun getNewBookings(token: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val conn = openConnection(URL("$BASE_URL/new-bookings"))
                .apply { requestMethod = "GET"; setRequestProperty("Authorization", "Bearer $token") }
            try {
                check(conn.masterResponseCode(token) == 200) { "HTTP ${conn.responseCode}" }
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally { conn.disconnect() }
        }
    }

    /** Индивидуальный процент и сертификаты заказа. */
    data class OrderLoyalty(val percent: Int, val certificates: Int)

    /**
     * Both percent and certificates are required integers; a missing key fails the Result with
     * JSONException.
     */
    suspend fun getOrderLoyalty(token: String, orderId: Long): Result<OrderLoyalty> = masterRequest(
        token = token, path = "/orders/$orderId/loyalty", method = "GET",
    ) {
        JSONObject(it.inputStream.bufferedReader().use { stream -> stream.readText() })
            .let { data -> OrderLoyalty(data.getInt("percent"), data.getInt("certificates")) } 
    }

    /**
     * This is a POST with no body, and the response is not read.
     */
    suspend fun declineBooking(token: String, id: Long): Result<Unit> = masterRequest(
        token = token, path = "/bookings/$id/decline", method = "POST",
    ) { Unit }

    suspend fun confirmExecutorPayment(token: String, id: Long): Result<Unit> = masterRequest(
        token = token, path = "/orders/$id/confirm-executor-payment", method = "POST",
    ) { Unit }

    data class Executor(val id: Long, val name: String, val specialty: String)

    /**
     * An empty search is still sent as "search=".
     */
    suspend fun listExecutors(token: String, search: String): Result<List<Executor>> = masterRequest(
        token = token, path = "/executors?search=${Uri.encode(search)}", method = "GET",
    ) {
        /**
         * id and name are required; specialty becomes an empty string when absent.
         */
        readOrderArray<Executor>(it) { item ->
            Executor(item.getLong("id"), item.getString("name"), item.optString("specialty"))
        }
    }

    suspend fun getAssignmentHistory(token: String, id: Long): Result<List<String>> = masterRequest(
        token = token, path = "/orders/$id/assignments", method = "GET",
    ) { readOrderArray(it) { item ->
        val name = item.optString("executor_name", "").takeIf { it != "null" }.orEmpty()
        // A blank name is replaced by one of two labels, chosen by the looking_for_executor flag.
        val executor = name.ifBlank { if (item.optBoolean("looking_for_executor")) "Поиск исполнителя" else "Выполняет мастер" }
        // A missing or non-ISO timestamp makes parsing throw; runCatching turns that into "" so
        // the entry still renders.
        val time = runCatching { Instant.parse(item.optString("changed_at")).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")) }.getOrDefault("")
        // Blank parts are dropped before joining. For example, no name, looking true, blank
        // changed_by and a bad time give "Поиск исполнителя · Мастер".
        listOf(executor, item.optString("changed_by").ifBlank { "Мастер" }, time).filter { it.isNotBlank() }.joinToString(" · ")
    } }

    /**
     * The whole body must be a top-level JSON array of objects. An empty array gives an empty
     * list, and a non-object element throws, failing the Result.
     */
    private fun <T> readOrderArray(conn: HttpURLConnection, transform: (JSONObject) -> T): List<T> {
        val array = JSONArray(conn.inputStream.bufferedReader().use { it.readText() })
        return List(array.length()) { index -> transform(array.getJSONObject(index)) }
    }

    /**
     * Null executorId or fee is sent as an explicit JSON null, because JSONObject.put with a plain
     * null would remove the key instead.
     */
    suspend fun assignOrder(token: String, id: Long, executorId: Long?, looking: Boolean, fee: Int?): Result<Unit> = masterRequest(
        token = token, path = "/orders/$id/executor", method = "PUT",
        body = JSONObject().put("executor_id", executorId ?: JSONObject.NULL).put("looking_for_executor", looking)
            .put("executor_fee", fee ?: JSONObject.NULL),
    ) { Unit }

    /**
     * The fee is required here and always included in the body.
     */
    suspend fun sendOrderToMax(token: String, id: Long, fee: Int): Result<Unit> = masterRequest(
        token = token, path = "/orders/$id/send-max", method = "POST",
        body = JSONObject().put("executor_fee", fee),
    ) { Unit }

    /**
     * No token is sent. The category with slug "shiny" must exist, or first throws
     * NoSuchElementException.
     */
    suspend fun getTireSearchOptions(): Result<Map<String, List<String>>> = apiRequest(path = "/board/config") {
        val root = JSONObject(it.inputStream.bufferedReader().use { stream -> stream.readText() })
        val shiny = root.getJSONArray("categories").let { array ->
            (0 until array.length()).map(array::getJSONObject).first { item -> item.optString("slug") == "shiny" }
        }
        val fields = shiny.getJSONArray("fields").let { array ->
            (0 until array.length()).map(array::getJSONObject).filter { item -> item.optString("key") in setOf("diameter", "width", "profile") }
        }
        // Options are cleaned of blanks and duplicates. The require then fails unless exactly the
        // three keys diameter, width and profile are present, each with at least one option; a
        // duplicated field key collapses in associate and leaves the map short.
        fields.associate { field -> field.getString("key") to field.getJSONArray("options").let { array ->
            List(array.length()) { index -> array.getString(index) }.filter(String::isNotBlank).distinct()
        } }.also { options -> require(options.size == 3 && options.values.all { it.isNotEmpty() }) }
    }

    data class TireSearchPage(val items: List<JSONObject>, val hasMore: Boolean)

    /**
     * The builder has no scheme or path, so it yields just a query string. Offset 20 with filters
     * {width=205} gives "/tires?offset=20&width=205", with offset first and the filters in map
     * iteration order.
     */
    suspend fun searchTires(token: String, filters: Map<String, String>, offset: Int): Result<TireSearchPage> = masterRequest(
        token = token, path = "/tires${Uri.Builder().appendQueryParameter("offset", offset.toString()).also { builder -> filters.forEach { (key, value) -> builder.appendQueryParameter(key, value) } }.build()}", method = "GET",
    ) { val data = JSONObject(it.inputStream.bufferedReader().use { stream -> stream.readText() })
        /**
         * Items stay raw JSON objects, and has_more is required.
         */
        TireSearchPage(data.getJSONArray("items").let { array -> List(array.length(), array::getJSONObject) }, data.getBoolean("has_more")) }

    /**
     * Each element is returned as the raw JSONObject, without mapping.
     */
    suspend fun getSellerPriceOffers(token: String): Result<List<JSONObject>> = masterRequest(
        token = token, path = "/shop/price-offers", method = "GET",
    ) { readOrderArray(it) { item -> item } }

    suspend fun getSellerDeliveries(token: String): Result<List<JSONObject>> = masterRequest(
        token = token, path = "/shop/seller-deliveries", method = "GET",
    ) { readOrderArray(it) { item -> item } }

    suspend fun getBoardDeliveries(token: String): Result<List<JSONObject>> = masterRequest(
        token = token, path = "/board-deliveries", method = "GET",
    ) { readOrderArray(it) { item -> item } }

    // Ответ 403 означает отсутствие доступа к разделу: вместо ошибки возвращается null.
    suspend fun getBuyoutRequests(token: String): Result<List<JSONObject>?> = masterRequest(
        token = token, path = "/buyout", method = "GET",
    ) { readOrderArray(it) { item -> item } }.fold(
        onSuccess = { Result.success(it) },
        onFailure = { if (it is MasterResponseError && it.code == 403) Result.success(null) else Result.failure(it) },
    )

    /**
     * Unlike assignOrder, the optional fields are left out of the body entirely when they are
     * null.
     */
    suspend fun updateBoardDelivery(
        token: String, id: Long, status: String, goodsTotal: Double? = null, extraKm: Int? = null,
    ): Result<Unit> = masterRequest(
        token = token, path = "/board-deliveries/$id", method = "PATCH",
        body = JSONObject().put("status", status).apply {
            goodsTotal?.let { put("goods_total", it) }
            extraKm?.let { put("extra_km", it) }
        },
    ) { Unit }

    /**
     * This is the shared path for token-bearing calls. It applies headers, writes any body, then
     * reads the status through masterResponseCode so a 401 is published before the
     * MasterResponseError is thrown. read runs inside try, so it has to finish with the stream
     * before disconnect.
     */
    private suspend fun <T> masterRequest(
        token: String, path: String, method: String,
        body: JSONObject? = null, read: (HttpURLConnection) -> T,
    ): Result<T> = withContext(Dispatchers.IO) {
        runCatching {
            val conn = openConnection(URL("$BASE_URL$path")).apply {
                requestMethod = method
                setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true; setRequestProperty("Content-Type", "application/json")
                }
            }
            try {
                if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = conn.masterResponseCode(token)
                if (code !in 200..299) throw MasterResponseError(code, conn.orderError(code))
                read(conn)
            } finally { conn.disconnect() }
        }
    }

    /**
     * errorStream can be null, and a non-JSON or error-less body makes optString fail or return
     * blank. So 422 with {"error":"X"} yields "X", while 500 with an HTML page yields "Сервер
     * вернул ошибку (500)".
     */
    private fun HttpURLConnection.orderError(code: Int): String {
        val body = errorStream?.bufferedReader()?.use { it.readText() }
        return runCatching { JSONObject(body.orEmpty()).optString("error") }.getOrNull()?.takeIf(String::isNotBlank)
            ?: "Сервер вернул ошибку ($code)"
    }

    /** Зовёт POST /bookings/{id}/take. */
    suspend fun takeBooking(token: String, bookingId: Long): Result<Unit> =
        masterRequest(token = token, path = "/bookings/$bookingId/take", method = "POST") {}

    /**
     * Only exactly 200 succeeds, and a 401 here does not reach expiredSession because responseCode
     * is read directly.
     */
    suspend fun getMyOrders(token: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val c = openConnection(URL("$BASE_URL/me/orders"))
                .apply { 
                    requestMethod = "GET"
                    setRequestProperty("Authorization", "Bearer $token") 
                }
            try {
                if (c.responseCode != 200) error("HTTP ${c.responseCode}")
                c.inputStream.bufferedReader().use { it.readText() }
            } finally {
                c.disconnect()
            }
        }
    }
    /** Зовёт POST /api/master/orders/{id}/complete, возвращает true при HTTP 2xx. */
    suspend fun completeMasterOrder(token: String, orderId: Long, description: String, price: Double): Result<Boolean> = withContext(Dispatchers.IO) { runCatching { 
            // The price is written as a JSON number taken from the Double.
            val c = openConnection(URL("$BASE_URL/master/orders/$orderId/complete")).apply { requestMethod = "POST"; doOutput = true
                setRequestProperty("Authorization", "Bearer $token"); setRequestProperty("Content-Type", "application/json") }
            try { 
                c.outputStream.use { it.write(JSONObject().apply { put("description", description); put("price", price) }.toString().toByteArray()) }
                val code = c.responseCode
                if (code !in 200..299) throw IOException("Сервер вернул ошибку ($code)")
                // A 204 has no body to open. For any other 2xx the input stream is opened and
                // closed unread, and the function either returns true or fails, never false.
                if (code != HttpURLConnection.HTTP_NO_CONTENT) c.inputStream.close()
                true 
            } finally { c.disconnect() } 
        } }

    /**
     * Unlike most calls, a non-2xx status here produces Result.success(false), not a failure. The
     * stream that matches the outcome is closed.
     */
    suspend fun saveMasterFcmToken(token: String, fcmToken: String): Result<Boolean> = withContext(Dispatchers.IO) { runCatching { 
            val c = openConnection(URL("$BASE_URL/master/fcm-token")).apply { requestMethod = "PUT"; doOutput = true
                setRequestProperty("Authorization", "Bearer $token"); setRequestProperty("Content-Type", "application/json") }
            try { 
                c.outputStream.use { it.write(JSONObject().put("token", fcmToken).toString().toByteArray()) }
                val code = c.responseCode
                if (code in 200..299) c.inputStream.close() else c.errorStream?.close()
                code in 200..299
            } finally { c.disconnect() } 
        } }
    /** Зовёт POST /api/master/location, чтобы обновить геолокацию и статус на линии. */
    suspend fun updateLocation(token: String, lat: Double?, lng: Double?, isOnLine: Boolean?): Result<Boolean> =
        withContext(Dispatchers.IO) { runCatching { 
            val c = openConnection(URL("$BASE_URL/master/location")).apply { requestMethod = "POST"; doOutput = true
                setRequestProperty("Authorization", "Bearer $token"); setRequestProperty("Content-Type", "application/json") }
            // Only non-null values are included, so all three nulls send "{}". Only exactly 200
            // gives true; any other code gives false, and the response body is not read.
            try { val body = JSONObject(); lat?.let { body.put("lat", it) }; lng?.let { body.put("lng", it) }; isOnLine?.let { body.put("isOnLine", it) }
                c.outputStream.use { it.write(body.toString().toByteArray()) }; c.responseCode == 200 } finally { c.disconnect() } } }
    
    suspend fun completeMasterOrderWithPhoto(
        token: String, orderId: Long, description: String, price: Double, loyaltyTravel: Double, photoBytes: ByteArray?, photoFileName: String?,
    ): Result<Boolean> = withContext(Dispatchers.IO) { runCatching {
            // The boundary is built from the current time in hex, so it changes between calls.
            val boundary = "----WebKitFormBoundary" + System.currentTimeMillis().toString(16)
            val c = openConnection(URL("$BASE_URL/master/orders/$orderId/complete")).apply { requestMethod = "POST"; doOutput = true
                setRequestProperty("Authorization", "Bearer $token"); setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary") }
            try {
                c.outputStream.use { out ->
                    fun field(name: String, value: String) = out.write(
                        "--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
                    // Each part is written as the boundary line, a Content-Disposition header, a
                    // blank line, the value and CRLF. Doubles use toString, so a price of 1500
                    // goes out as "1500.0".
                    field("description", description); field("price", price.toString()); field("loyaltyTravel", loyaltyTravel.toString())
                    // The photo part is written only when both bytes and a file name are present,
                    // and its type is fixed to image/jpeg. After all parts, the closing
                    // "--boundary--" line ends the body.
                    if (photoBytes != null && photoFileName != null) {
                        out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"$photoFileName\"\r\nContent-Type: image/jpeg\r\n\r\n").toByteArray())
                        out.write(photoBytes); out.write("\r\n".toByteArray())
                    }; out.write("--$boundary--\r\n".toByteArray())
                }
                val code = c.responseCode
                if (code !in 200..299) throw IOException("Сервер вернул ошибку ($code)")
                if (code != HttpURLConnection.HTTP_NO_CONTENT) c.inputStream.close()
                true
            } finally { c.disconnect() }
        } }

    // --- Трекер заказа ---

    /**
     * Зовёт POST /api/orders/{phone}/track, возвращает raw JSON-ответ сервера.
     */
    suspend fun createTrackerLink(token: String, phone: String, channel: String): Result<String> = withContext(Dispatchers.IO) { runCatching {
            // The phone is placed into the path as given, and only status 201 counts as success;
            // the raw response text is returned.
            val conn = openConnection(URL("$BASE_URL/orders/$phone/track"))
                .apply { requestMethod = "POST"; doOutput = true; setRequestProperty("Authorization", "Bearer $token"); setRequestProperty("Content-Type", "application/json") }
            try { conn.outputStream.use { it.write(JSONObject().put("channel", channel).toString().toByteArray()) }
                if (conn.responseCode != 201) error("HTTP ${conn.responseCode}")
                conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() } } }

    // --- Доска объявлений (/board/*) ---

    suspend fun getCategories(token: String): Result<String> = withContext(Dispatchers.IO) { runCatching {
        // With no requestMethod set, the connection uses its default GET.
        val conn = openConnection(URL("$BASE_URL/board/categories")).apply { setRequestProperty("Authorization", "Bearer $token") }
        try { if (conn.responseCode != 200) error("HTTP ${conn.responseCode}"); conn.inputStream.bufferedReader().use { it.readText() } }
        finally { conn.disconnect() } } }

    suspend fun getAttributes(categoryId: Long): Result<String> = withContext(Dispatchers.IO) { runCatching {
        // This request carries no Authorization header.
        val conn = openConnection(URL("$BASE_URL/board/categories/$categoryId/attributes"))
        try { if (conn.responseCode != 200) error("HTTP ${conn.responseCode}"); conn.inputStream.bufferedReader().use { it.readText() } }
        finally { conn.disconnect() } } }

    /** Фото товара: байты, MIME-тип и расширение файла. */
    data class ProductPhoto(val bytes: ByteArray, val mimeType: String, val extension: String)

    /** Зовёт /board/listings или /board/listings/{id}/update — по productId определяем. */
    suspend fun saveProduct(
        token: String, title: String, categoryId: Long, shortDesc: String,
        description: String, price: Double, stock: Int, specsJson: String,
        photos: List<ProductPhoto>,
        productId: Long? = null, isActive: Boolean = true,
    ): Result<Unit> = withContext(Dispatchers.IO) { runCatching {
        // A null productId posts to the create endpoint; otherwise the request goes to that
        // listing's update endpoint. Both use POST with a multipart body.
        val boundary = "----zap" + System.currentTimeMillis().toString(16)
        val url = if (productId == null) "$BASE_URL/board/listings" else "$BASE_URL/board/listings/$productId/update"
        val conn = openConnection(URL(url)).apply {
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        try {
            conn.outputStream.use { os ->
                fun f(k: String, v: String) { os.write("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n".toByteArray()) }
                // specs is sent as the given JSON text in one form field, and booleans and numbers
                // go through toString.
                f("title", title); f("category_id", categoryId.toString())
                f("price", price.toString()); f("stock", stock.toString()); f("specs", specsJson)
                f("short_description", shortDesc); f("description", description); f("is_active", isActive.toString())
                // Files are named by position, and a blank MIME type falls back to image/jpeg. A
                // second photo with extension "png" and an empty mimeType becomes "photo_1.png"
                // sent as image/jpeg.
                photos.forEachIndexed { i, photo ->
                    os.write(("--$boundary\r\nContent-Disposition: form-data; name=\"photos\"; filename=\"photo_$i.${photo.extension}\"\r\nContent-Type: ${photo.mimeType.ifBlank { "image/jpeg" }}\r\n\r\n").toByteArray())
                    os.write(photo.bytes); os.write("\r\n".toByteArray())
                }; os.write("--$boundary--\r\n".toByteArray())
            }
            // Only exactly 200 succeeds, and the response body is not read.
            if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
        } finally { conn.disconnect() }
    } }

    /** GET /api/board/my-listings */
    suspend fun getMyProducts(
        token: String, categoryId: Long? = null, filters: Map<String, String> = emptyMap(),
    ): Result<String> = withContext(Dispatchers.IO) { runCatching {
        // Parameters are joined by hand. Each filter key is wrapped as filter[k] and encoded along
        // with its value, so {color=red} becomes "filter%5Bcolor%5D=red".
        val params = mutableListOf<String>()
        categoryId?.let { params += "category_id=$it" }
        filters.forEach { (k, v) -> params += "${Uri.encode("filter[$k]")}=${Uri.encode(v)}" }
        // With no parameters the URL carries no "?".
        val url = if (params.isNotEmpty()) "$BASE_URL/board/my-listings?${params.joinToString("&")}" else "$BASE_URL/board/my-listings"
        val conn = openConnection(URL(url)).apply { setRequestProperty("Authorization", "Bearer $token") }
        try { if (conn.responseCode != 200) error("HTTP ${conn.responseCode}"); conn.inputStream.bufferedReader().use { it.readText() } }
        finally { conn.disconnect() }
    } }

    /** DELETE /api/board/listings/{id} */
    suspend fun deleteProduct(token: String, productId: Long): Result<Boolean> = withContext(Dispatchers.IO) { runCatching {
        // Only 204 gives true; a 200 or an error status gives success(false), not a failure.
        val conn = openConnection(URL("$BASE_URL/board/listings/$productId")).apply { requestMethod = "DELETE"; setRequestProperty("Authorization", "Bearer $token") }
        try { conn.responseCode == 204 } finally { conn.disconnect() } } }

    /** GET /api/board/shop-orders — заказы по товарам магазина мастера */
    suspend fun getShopOrders(token: String, status: String? = null): Result<String> = withContext(Dispatchers.IO) { runCatching {
        // The status is encoded for the query string, and a null status omits the parameter.
        val url = if (status != null) "$BASE_URL/board/shop-orders?status=${Uri.encode(status)}" else "$BASE_URL/board/shop-orders"
        val conn = openConnection(URL(url)).apply { setRequestProperty("Authorization", "Bearer $token") }
        try { if (conn.responseCode != 200) error("HTTP ${conn.responseCode}"); conn.inputStream.bufferedReader().use { it.readText() } }
        finally { conn.disconnect() }
    } }

    /** PATCH /api/board/orders/{id}/status — сменить статус заказа товара */
    suspend fun updateShopOrderStatus(token: String, orderId: Long, newStatus: String): Result<Boolean> = withContext(Dispatchers.IO) { runCatching {
        val conn = openConnection(URL("$BASE_URL/board/orders/$orderId/status")).apply {
            requestMethod = "PATCH"; doOutput = true
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "application/json")
        }
        // Only exactly 200 gives true; any other status gives success(false).
        try { conn.outputStream.use { it.write(JSONObject().put("status", newStatus).toString().toByteArray()) }; conn.responseCode == 200 }
        finally { conn.disconnect() }
    } }
}
