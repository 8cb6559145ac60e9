/*
 * Runs as a WorkManager job that sends the last known location once. It returns success when there
 * is nothing to do (no token, getOnLine false or no permission) and retry when there is no cached
 * location, the upload fails or an error is thrown.
 */
package ru.zenlevio.master.network

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.android.gms.location.LocationServices
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import ru.zenlevio.master.data.TokenManager
import ru.zenlevio.master.ui.hasLocationPermission

class LocationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val tokenManager = TokenManager(applicationContext)
            val token = tokenManager.getToken() ?: return@withContext Result.success()

            if (!tokenManager.getOnLine()) return@withContext Result.success()
            if (!hasLocationPermission(applicationContext)) return@withContext Result.success()

            val fusedClient = LocationServices.getFusedLocationProviderClient(applicationContext)
            // lastLocation is null when no fix is cached, so the work is retried later.
            val location = fusedClient.lastLocation.await() ?: return@withContext Result.retry()

            val result = ApiClient.updateLocation(
                token = token,
                lat = location.latitude,
                lng = location.longitude,
                isOnLine = null,
            )
            // A failed upload still counts as success when ApiClient.expiredSession holds this
            // token, so an expired session is not retried.
            if (result.isSuccess || ApiClient.expiredSession.value == token) {
                Result.success()
            } else {
                Result.retry()
            }
        } catch (e: CancellationException) {
            // Rethrown so that stopping the work is not turned into a retry.
            throw e
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
