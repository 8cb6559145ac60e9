/*
 * Reads the picked photos on the IO dispatcher and appends the accepted ones to the photo state.
 * It then sets an error message if any URI was dropped and clears it otherwise, and finally turns
 * off the picking flag.
 */
package ru.zenlevio.master.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.zenlevio.master.network.ApiClient

internal suspend fun updateGalleryPhotos(
    uris: List<Uri>,
    currentTotalBytes: Int,
    context: Context,
    setPhotos: MutableState<List<ApiClient.ProductPhoto>>,
    setErrorMessage: MutableState<String?>,
    setPickingPhotos: MutableState<Boolean>,
) {
    val loaded = withContext(Dispatchers.IO) { readPickedPhotos(currentTotalBytes, uris, context) }
    // Appends rather than replaces, so currentTotalBytes must cover the photos already in the
    // state.
    setPhotos.value = setPhotos.value + loaded
    // Example: 3 URIs with 2 loaded shows the message.
    setErrorMessage.value = if (loaded.size < uris.size) {
        "Часть фото не добавлена. Поддерживаются JPG, PNG и WEBP. Общий размер — до 7,9 МБ."
    } else {
        null
    }
    setPickingPhotos.value = false
}
