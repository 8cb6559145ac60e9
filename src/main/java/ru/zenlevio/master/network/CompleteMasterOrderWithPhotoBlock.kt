/*
 * Marks an order as complete with a multipart/form-data POST. The body holds three text fields:
 * description, price and loyalty_travel. A photo part is added only when both the bytes and the
 * name are present. Text goes through a buffered UTF-8 writer, while the image bytes go straight
 * to the raw stream. The writer is therefore flushed before the image is written so the parts
 * reach the stream in order. A 200 status gives success(true), and any other status becomes an
 * IOException carrying ApiClient.orderError's message.
 */
package ru.zenlevio.master.network

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun completeMasterOrderWithPhotoBlock(
    orderId: Long,
    token: String,
    description: String,
    price: Double,
    loyaltyTravel: Double,
    photoBytes: ByteArray?,
    photoName: String?,
): Result<Boolean> =
    withContext(Dispatchers.IO) {
        try {
            val url = URL(ApiClient.BASE_URL + "/master/orders/$orderId/complete")
            val lineFeed = "\r\n"
            // The boundary is built from the millisecond clock, so each call gets its own
            // separator.
            val boundary = "----WebKitFormBoundary${System.currentTimeMillis()}"

            val connection = ApiClient.openConnection(url)
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.setRequestProperty("Cookie", "master_token=$token")
            connection.doOutput = true

            val outputStream = connection.outputStream
            val writer =
                OutputStreamWriter(outputStream, Charsets.UTF_8).buffered()

            writer.write("--$boundary$lineFeed")
            writer.write("Content-Disposition: form-data; name=\"description\"$lineFeed$lineFeed")
            writer.write("$description$lineFeed")

            writer.write("--$boundary$lineFeed")
            writer.write("Content-Disposition: form-data; name=\"price\"$lineFeed$lineFeed")
            // Doubles are written with Kotlin's toString, so a price of 1500 is sent as "1500.0".
            writer.write("$price$lineFeed")

            writer.write("--$boundary$lineFeed")
            writer.write("Content-Disposition: form-data; name=\"loyalty_travel\"$lineFeed$lineFeed")
            writer.write("$loyaltyTravel$lineFeed")

            // If photoBytes is non-null but photoName is null, the photo is left out without any
            // error.
            photoBytes?.let {
                if (photoName != null) {
                    writer.write("--$boundary$lineFeed")
                    writer.write("Content-Disposition: form-data; name=\"photo\"; filename=\"$photoName\"$lineFeed")
                    // The part is always labelled image/jpeg, whatever the file name or the actual
                    // content.
                    writer.write("Content-Type: image/jpeg$lineFeed$lineFeed")
                    // Without this flush, the part headers could still sit in the writer's buffer
                    // while the image bytes reach the stream ahead of them.
                    writer.flush()
                    outputStream.write(it)
                    outputStream.flush()
                    // The CRLF after the file data separates it from the next boundary line.
                    writer.write(lineFeed)
                }
            }

            // The trailing "--" after the boundary marks the end of the multipart body.
            writer.write("--$boundary--$lineFeed")
            writer.flush()
            writer.close()

            val code = ApiClient.masterResponseCode(connection, token)
            if (code == 200) {
                Result.success(true)
            } else {
                Result.failure(IOException(ApiClient.orderError(connection, code)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
