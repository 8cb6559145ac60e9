/*
 * Gives the photo URL at a JSON array index; optString yields empty text when nothing is there.
 */
package ru.zenlevio.master.ui

import org.json.JSONArray

class TireListingPhotoUrl(private val array: JSONArray) : (Int) -> String {
    override fun invoke(index: Int): String {
        return array.optString(index)
    }
}
