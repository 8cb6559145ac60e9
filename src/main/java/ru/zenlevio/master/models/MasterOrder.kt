/*
 * Builds an immutable order record from a JSON object. Absent keys get defaults, and values that
 * cannot be parsed or fall outside valid ranges become null, so only a missing id stops parsing.
 */
package ru.zenlevio.master.models

import java.time.Instant

import org.json.JSONObject

/**
 * Nullable fields use null to mean unknown or not set; executorPaymentPending is computed from
 * several JSON keys rather than read from one.
 */
data class MasterOrder(
    val id: Long,
    val date: String,
    val time: String,
    val address: String,
    val clientName: String,
    val clientPhone: String,
    val description: String,
    val price: Double,
    val status: String,
    val photo: String,
    val geoLink: String,
    val completionPhoto: String,
    val offerExpiresAt: Instant? = null,
    val executorPaymentPending: Boolean = false,
    val executorId: Long? = null,
    val executorName: String = "",
    val executorFee: Int? = null,
    val lookingForExecutor: Boolean = false,
    val sentToMax: Boolean = false,
    val loyaltyTotal: Double? = null,
    /** Из geo_lat / geo_lng. */
    val geoLat: Double? = null,
    val geoLng: Double? = null
) {
    companion object {
        /**
         * getLong throws when id is missing, while every other key is optional. An empty date
         * falls back to created_at, and an empty description falls back to service_title.
         * executorId of 0 or less becomes null. executorFee is null only when the key is absent or
         * JSON null, so a fee of 0 stays 0 but leaves executorPaymentPending false. Coordinates
         * outside their range, such as geo_lat 95.0, become null.
         */
        fun fromJson(json: JSONObject) = MasterOrder(
            id = json.getLong("id"),
            date = json.optString("date").ifEmpty { json.optString("created_at") },
            time = json.optString("time", ""),
            address = json.optString("address", ""),
            clientName = json.optString("client_name", ""),
            clientPhone = json.optString("client_phone", ""),
            description = json.optString("description").ifEmpty { json.optString("service_title") },
            price = json.optDouble("price", 0.0),
            status = json.optString("status", "new"),
            photo = json.optString("photo", ""),
            geoLink = json.optString("geo_link", ""),
            completionPhoto = json.optString("completion_photo", ""),
            offerExpiresAt = json.optString("offer_expires_at").takeIf { it.isNotBlank() }?.let {
                // Instant.parse accepts only an ISO-8601 instant with Z or an offset; any other
                // text yields null instead of failing the whole order.
                try {
                    Instant.parse(it)
                } catch (_: Throwable) {
                    null
                }
            },
            executorPaymentPending = json.optInt("executor_fee") > 0 &&
                json.optBoolean("executor_paid") &&
                !json.optBoolean("executor_payment_confirmed"),
            executorId = json.optLong("executor_id").takeIf { it > 0 },
            executorName = json.optString("executor_name", ""),
            executorFee = if (json.isNull("executor_fee")) null else json.optInt("executor_fee"),
            lookingForExecutor = json.optBoolean("looking_for_executor"),
            sentToMax = json.optBoolean("sent_to_max"),
            // optDouble при NaN/отсутствии возвращает NaN — нужно явно отсекать.
            loyaltyTotal = json.optDouble("loyalty_total")
                .takeIf { !it.isNaN() && !it.isInfinite() },
            geoLat = json.optDouble("geo_lat")
                .takeIf { !it.isNaN() && !it.isInfinite() && it in -90.0..90.0 },
            geoLng = json.optDouble("geo_lng")
                .takeIf { !it.isNaN() && !it.isInfinite() && it in -180.0..180.0 }
        )
    }
}
