/*
 * Passes the path straight to loadTirePhoto; no thread switch happens in this function.
 */
package ru.zenlevio.master.ui

import android.graphics.Bitmap

internal fun loadTirePhotoInBackground(path: String): Bitmap? = loadTirePhoto(path)
