/*
 * Works out where an order's client is and shows it in a dialog with an optional map and route
 * button. clientPoint takes stored coordinates first, else reads a point from a saved Yandex map
 * link. savedMapLink accepts only http or https links that have a host. The dialog previews a
 * point in a WebView. Its route button calls openClientRoute, which tries the navigator app and
 * then the web route when a point exists, or the raw saved link when none does, and shows a toast
 * if nothing opens.
 */
package ru.zenlevio.master.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.net.toUri
import ru.zenlevio.master.models.MasterOrder

/**
 * An address alone counts, so the dialog can show only text with no route button.
 */
fun MasterOrder.hasClientLocation(): Boolean = address.isNotBlank() || hasClientRoute()

internal fun MasterOrder.hasClientRoute(): Boolean =
    clientPoint() != null || savedMapLink() != null

private fun MasterOrder.savedMapLink(): Uri? {
    val uri = geoLink.trim().toUri()
    // Text without an http or https scheme yields null, so it never becomes a route link.
    if (uri.scheme != "https" && uri.scheme != "http") return null
    return if (uri.host.isNullOrBlank()) null else uri
}

private data class ClientPoint(val latitude: Double, val longitude: Double)

private fun MasterOrder.clientPoint(): ClientPoint? {
    val lat = geoLat
    val lng = geoLng
    // Both stored coordinates must be present; if they are, the link is never parsed.
    if (lat != null && lng != null) return ClientPoint(latitude = lat, longitude = lng)

    val link = savedMapLink() ?: return null
    // Hosts must match exactly, so a link on another host can still be opened as a route but gives
    // no point or preview.
    if (link.host !in yandexMapHosts) return null
    // Yandex map links carry the point as "longitude,latitude"
    val point = link.getQueryParameter("pt") ?: link.getQueryParameter("ll") ?: return null
    val parts = point.split(',')
    // For pt=37.62,55.75 this gives longitude 37.62 and latitude 55.75; parts after the second are
    // ignored, and a non-numeric or out-of-range part drops the whole point.
    val longitude = parts.getOrNull(0)?.toDoubleOrNull()?.takeIf { it in -180.0..180.0 } ?: return null
    val latitude = parts.getOrNull(1)?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 } ?: return null
    return ClientPoint(latitude = latitude, longitude = longitude)
}

/**
 * Only these hosts are parsed for a point; links on any other host are not.
 */
private val yandexMapHosts = setOf("yandex.ru", "www.yandex.ru", "maps.yandex.ru")

fun openClientRoute(context: Context, order: MasterOrder) {
    val point = order.clientPoint()
    val opened = if (point != null) {
        val navigatorUri = "yandexnavi://build_route_on_map".toUri().buildUpon()
            .appendQueryParameter("lat_to", point.latitude.toString())
            .appendQueryParameter("lon_to", point.longitude.toString())
            .build()
        val mapsRouteUri = "https://yandex.ru/maps/".toUri().buildUpon()
            .appendQueryParameter("rtext", "~${point.latitude},${point.longitude}")
            .appendQueryParameter("rtt", "auto")
            .build()
        // The || short-circuits, so the web route is tried only when the navigator intent failed.
        openRouteLink(context, navigatorUri) || openRouteLink(context, mapsRouteUri)
    } else {
        // == true turns a missing link into false, so the toast is shown.
        order.savedMapLink()?.let { openRouteLink(context, it) } == true
    }
    if (!opened) Toast.makeText(context, "Не удалось открыть маршрут", Toast.LENGTH_SHORT).show()
}

/**
 * Failure is reported only for a missing handler or a SecurityException; any other exception from
 * startActivity propagates to the caller.
 */
private fun openRouteLink(context: Context, uri: Uri): Boolean = try {
    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    true
} catch (_: ActivityNotFoundException) {
    false
} catch (_: SecurityException) {
    false
}

@Composable
fun ClientLocationDialog(order: MasterOrder, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The link is parsed again only when a different order is passed.
    val point = remember(order) { order.clientPoint() }
    val configuration = LocalConfiguration.current
    // One third of the screen height, clamped: an 800dp screen gives 266dp, and a 300dp screen
    // gives 100, which is raised to 120.
    val mapHeight = configuration
        .screenHeightDp
        .div(3)
        .coerceIn(120, 300)
        .dp

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Местоположение клиента") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(order.address.ifBlank { "Адрес не указан" }, maxLines = 4)
                if (point != null) {
                    ClientMapPreview(
                        point = point,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(mapHeight)
                    )
                } else if (order.hasClientRoute()) {
                    Text("Точка доступна по ссылке из заявки.")
                }
            }
        },
        confirmButton = {
            if (order.hasClientRoute()) {
                TextButton(onClick = { openClientRoute(context, order) }) { Text("Маршрут") }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Закрыть") }
        },
    )
}

@Composable
private fun ClientMapPreview(point: ClientPoint, modifier: Modifier) {
    // The widget also takes longitude first, followed by a marker style.
    val mapUrl = remember(point) {
        "https://yandex.ru/map-widget/v1/".toUri().buildUpon()
            .appendQueryParameter("pt", "${point.longitude},${point.latitude},pm2rdm")
            .appendQueryParameter("z", "16")
            .appendQueryParameter("l", "map")
            .build()
            .toString()
    }
    // The counter starts again at 0 whenever the URL changes.
    var reloadKey by remember(mapUrl) { mutableIntStateOf(0) }
    // Keyed on reloadKey, so incrementing it resets this flag to true and hasError to false,
    // bringing back the WebView branch.
    var isLoading by remember(mapUrl, reloadKey) { mutableStateOf(true) }
    var hasError by remember(mapUrl, reloadKey) { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        if (hasError) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Карта не загрузилась")
                TextButton(onClick = { reloadKey++ }) { Text("Повторить") }
            }
        } else {
            // A new WebView is created for every URL and every retry
            key(mapUrl, reloadKey) {
                // onRelease stops and destroys each WebView when it leaves composition or its key
                // changes.
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            // JavaScript and DOM storage are enabled; file, content and
                            // geolocation access are turned off.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.allowFileAccess = false
                            settings.allowContentAccess = false
                            settings.setGeolocationEnabled(false)
                            webViewClient = object : WebViewClient() {
                                override fun onPageFinished(view: WebView?, url: String?) {
                                    // Only clears the spinner and never touches hasError.
                                    isLoading = false
                                }

                                override fun onReceivedError(
                                    view: WebView?,
                                    request: WebResourceRequest?,
                                    error: WebResourceError?,
                                ) {
                                    // Errors for subresources are ignored; only a main-page
                                    // failure switches to the retry view.
                                    if (request?.isForMainFrame == true) {
                                        isLoading = false
                                        hasError = true
                                    }
                                }
                            }
                            loadUrl(mapUrl)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { webView -> webView.stopLoading(); webView.destroy() },
                )
            }
            // The Box centres the spinner over the WebView until the page finishes or fails.
            if (isLoading) CircularProgressIndicator()
        }
    }
}
