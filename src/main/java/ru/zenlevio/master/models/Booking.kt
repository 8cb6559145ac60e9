/*
 * Holds one booking record and builds it from a JSON object, using defaults for absent text fields
 * and null for missing coordinates.
 */
package ru.zenlevio.master.models

import org.json.JSONObject

/**
 * geoLat and geoLng are null when the JSON key is absent or null.
 */
data class Booking(
    val id: Long,
    val serviceTitle: String,
    val clientName: String,
    val clientPhone: String,
    val photoPath: String,
    val geoLink: String,
    val status: String,
    val createdAt: String,
    val geoLat: Double?,
    val geoLng: Double?
) {
    companion object {
        /**
         * The id is read with getLong, so a missing or non-numeric id throws JSONException. Every
         * other field falls back: an absent status becomes "new" and absent text becomes an empty
         * string.
         */
        fun fromJson(json: JSONObject): Booking {
            return Booking(
                id = json.getLong("id"),
                serviceTitle = json.optString("service_title", ""),
                clientName = json.optString("client_name", ""),
                clientPhone = json.optString("client_phone", ""),
                photoPath = json.optString("photo_path", ""),
                geoLink = json.optString("geo_link", ""),
                status = json.optString("status", "new"),
                createdAt = json.optString("created_at", ""),
                geoLat = if (json.isNull("geo_lat")) null else json.getDouble("geo_lat"),
                geoLng = if (json.isNull("geo_lng")) null else json.getDouble("geo_lng")
            )
        }
    }
}
