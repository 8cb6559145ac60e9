/*
 * Sends a product's fields and photos as one multipart/form-data body, creating the product when
 * productId is null and editing it otherwise. The body is streamed in a fixed order: text parts,
 * then one file part per photo, then the closing boundary. The response code is read only after
 * that stream is closed. Any 2xx code becomes a successful Result.
 */
package ru.zenlevio.master.network

import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException

// POST /master/shop/products (создание) или PATCH /master/shop/products/{id} (редактирование).
suspend fun saveProduct(
    productId: Long?,
    token: String,
    title: String,
    categoryId: Long,
    shortDesc: String,
    description: String,
    price: Double,
    stock: Int,
    specsJson: String,
    isActive: Boolean,
    photos: List<ApiClient.ProductPhoto>
): Result<Unit> {
    // A null id selects the collection path and POST; id 42 gives "/master/shop/products/42" and
    // PATCH.
    val path = if (productId == null) "/master/shop/products" else "/master/shop/products/$productId"
    val connection = ApiClient.openConnection(URL(ApiClient.BASE_URL + path))
    return try {
        // The random UUID makes the boundary unlikely to appear inside field values or photo
        // bytes. The same string must be used in the header and in every delimiter.
        val boundary = "Zenlevio-${UUID.randomUUID()}"
        connection.requestMethod = if (productId == null) "POST" else "PATCH"
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.setRequestProperty("Cookie", "master_token=$token")
        connection.doOutput = true
        connection.connectTimeout = 30000
        connection.readTimeout = 30000

        // use closes the buffered stream, which flushes the whole body before the response code is
        // requested.
        connection.outputStream.buffered().use { out ->
            // Каждую строку пишем как UTF-8-байты напрямую в поток.
            fun writeText(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
            fun writePart(name: String, value: String) {
                writeText("--$boundary\r\n")
                writeText("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                writeText("$value\r\n")
            }

            writePart("title", title)
            writePart("category_id", categoryId.toString())
            writePart("short_desc", shortDesc)
            writePart("description", description)
            writePart("price", price.toString())
            writePart("stock", stock.toString())
            writePart("specs", specsJson)
            // is_active is sent only when editing, so isActive is ignored on creation.
            if (productId != null) writePart("is_active", isActive.toString())

            photos.forEachIndexed { index, photo ->
                writeText("--$boundary\r\n")
                // Every photo shares the field name "photos", and filenames follow list position:
                // the second photo with extension "jpg" becomes photo_1.jpg.
                writeText("Content-Disposition: form-data; name=\"photos\"; filename=\"photo_$index.${photo.extension}\"\r\n")
                writeText("Content-Type: ${photo.mimeType}\r\n\r\n")
                out.write(photo.bytes)
                writeText("\r\n")
            }
            // The trailing "--" marks the end of the multipart body.
            writeText("--$boundary--\r\n")
        }

        val code = ApiClient.masterResponseCode(connection, token)
        if (code in 200..299) {
            Result.success(Unit)
        } else {
            Result.failure(ApiClient.MasterResponseError(code, ApiClient.orderError(connection, code)))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    } finally {
        // This runs after success, failure and cancellation alike.
        connection.disconnect()
    }
}
