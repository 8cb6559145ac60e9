/*
 * Reads each picked URI fully into memory and keeps it as a product photo only if it fits the
 * remaining byte budget and its header decodes as JPEG, PNG or WEBP. Any failure, a missing
 * stream, an overflow or another format drops only that URI, and the loop moves on to the next.
 * Each accepted photo shrinks the budget for the URIs after it, so a small later photo can still
 * fit after a large one was dropped.
 */
package ru.zenlevio.master.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

import java.io.ByteArrayOutputStream

import ru.zenlevio.master.network.ApiClient

internal fun readPickedPhotos(
    currentTotalBytes: Int,
    uris: List<Uri>,
    context: Context,
): List<ApiClient.ProductPhoto> {
    val loaded = mutableListOf<ApiClient.ProductPhoto>()
    // Byte budget shared by all photos of the product
    var remainingBytes = productPhotoBudget - currentTotalBytes
    uris.forEach { uri ->
        val photo = runCatching {
            val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var read = input.read(buffer)
                while (read > 0) {
                    // Photo does not fit into the remaining budget
                    if (output.size() + read > remainingBytes) return@use null
                    output.write(buffer, 0, read)
                    read = input.read(buffer)
                }
                output.toByteArray()
            } ?: return@runCatching null

            // Decode only the image header to detect the format
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds this call fills only options; outMimeType stays null when
            // the bytes are not a decodable image.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            val mimeType = options.outMimeType ?: return@runCatching null
            val extension = when (mimeType) {
                "image/jpeg" -> "jpg"
                "image/png" -> "png"
                "image/webp" -> "webp"
                else -> return@runCatching null
            }
            ApiClient.ProductPhoto(bytes = bytes, mimeType = mimeType, extension = extension)
        }.getOrNull()
        if (photo != null) {
            loaded += photo
            // Example: with currentTotalBytes 8,000,000 the budget starts at 323,072, and a
            // 300,000-byte photo leaves 23,072 for the rest.
            remainingBytes -= photo.bytes.size
        }
    }
    return loaded
}
