/*
 * Runs as a foreground service that, while the user has a saved token and location permission,
 * posts the device's current location to the server every ten minutes. onStartCommand checks
 * permission, promotes the service to the foreground with a low-importance notification and then
 * starts the loop; each loop pass checks the token and permission again and stops the service if
 * either is missing. The job field holds the single running loop, and onDestroy cancels it along
 * with the scope. Each start command returns START_NOT_STICKY, so the system does not recreate the
 * service after killing it.
 */
package ru.zenlevio.master.network

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import ru.zenlevio.master.MainActivity
import ru.zenlevio.master.data.TokenManager
import ru.zenlevio.master.ui.hasLocationPermission

class LocationService : Service() {
    /**
     * IO dispatcher for the location and network calls; SupervisorJob keeps one failed child from
     * cancelling the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Kept so that a repeated start command replaces the running loop instead of adding a second
     * one.
     */
    private var job: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!hasLocationPermission(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            // Starting in the foreground can throw SecurityException, for example when the
            // foreground-service rules are not met; the service then stops rather than crashing.
            startForeground(1, createNotification())
        } catch (_: SecurityException) {
            stopSelf()
            return START_NOT_STICKY
        }
        startLocationLoop()
        return START_NOT_STICKY
    }

    private fun createNotification(): Notification {
        val channelId = "location_service_channel"
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does nothing, so calling this on every start
        // is harmless.
        nm.createNotificationChannel(
            NotificationChannel(
                channelId,
                "Геолокация",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        // Tapping the notification opens MainActivity.
        val intent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("Вы на линии")
            .setContentText("Геолокация передается на сервер")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(intent)
            .build()
    }

    private fun startLocationLoop() {
        // Cancels any previous loop before launching a new one.
        job?.cancel()
        job = scope.launch {
            val fusedClient = LocationServices.getFusedLocationProviderClient(this@LocationService)
            val tokenManager = TokenManager(applicationContext)
            while (isActive) {
                val token = tokenManager.getToken()
                // Without a session or location permission the service has nothing to do
                if (token == null || !hasLocationPermission(this@LocationService)) {
                    stopSelf()
                    break
                }
                // A fresh source is made for each request and cancelled in finally, so an
                // unfinished location request does not outlive its pass.
                val cancelSource = CancellationTokenSource()
                try {
                    val location = fusedClient
                        .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cancelSource.token)
                        .await()
                    if (location != null) {
                        ApiClient.updateLocation(token, location.latitude, location.longitude, null)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                } finally {
                    cancelSource.cancel()
                }
                // 600000 ms is ten minutes between passes.
                delay(600000)
            }
        }
    }

    override fun onDestroy() {
        job?.cancel()
        scope.cancel()
        super.onDestroy()
    }
}
