/*
 * UI tests of the main screen: tabs and menu overlays, the online switch with location sharing,
 * the location-permission flow, opening a booking from an intent, and sending the push token.
 * Location passes through FusedFromLocationManager, a Robolectric shadow that answers the fused
 * client from the platform LocationManager. Fixes set with simulateLocation therefore reach both
 * the one-time location work and LocationService. Work requests are looked up by their unique name
 * and released with the WorkManager test driver. Results are then read back from the stub.
 */
package ru.zenlevio.master

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import ru.zenlevio.master.network.LocationService
import java.lang.reflect.Proxy

/**
 * Google Play services can't answer under Robolectric: the fused client's tasks fail at once with
 * GooglePlayServicesMissingManifestValueException (and no GMS package stands behind it), which
 * LocationService swallows. This stand-in answers the fused client's location calls from the
 * platform LocationManager, whose fix Robolectric's ShadowLocationManager sets.
 */
@Implements(LocationServices::class)
class FusedFromLocationManager {
    companion object {
        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val lm = context.getSystemService(LocationManager::class.java)!!
            // A dynamic Proxy implements the client interface. getCurrentLocation and
            // getLastLocation both return a finished task holding the last GPS fix, which is null
            // if none was simulated. Any other method throws, naming the method.
            return Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, m, _ ->
                if (m.name == "getCurrentLocation" || m.name == "getLastLocation") Tasks.forResult(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER))
                else throw UnsupportedOperationException(m.name)
            } as FusedLocationProviderClient
        }
    }
}

class MainScreenTest : AppTest() {
    /**
     * shadowOf needs the Application type to grant permissions and to read started or stopped
     * services and activities.
     */
    private val app get() = context as Application

    /** The overlay's back arrow: the leftmost, then topmost, unlabelled button on screen. */
    private fun back() = compose.clickUnlabelled { buttons ->
        buttons.minWith(compareBy({ it.boundsInRoot.left }, { it.boundsInRoot.top }))
    }

    /** The availability switch stays disabled until the server's status has loaded. */
    private fun flipSwitch() {
        // Disabled is a key set only while a node is disabled, so its absence means the switch now
        // accepts clicks.
        compose.waitFor { SemanticsProperties.Disabled !in compose.onNode(isToggleable()).fetchSemanticsNode().config }
        compose.onNode(isToggleable()).performClick()
    }

    @Test fun tabsAndOverlaysOpenAndClose() {
        launch("t1")
        compose.waitText("Новые заявки")
        // Each pair is a bottom tab and the title it shows. The loop ends on the bookings tab, so
        // the menu checks below begin there.
        for ((tab, title) in listOf("Заказы" to "Мои заказы", "Доставка" to "Доставка и выкуп", "Профиль" to "Профиль", "Заявки" to "Новые заявки")) {
            compose.tap(tab)
            compose.waitText(title)
        }
        for ((item, title) in listOf("Продать товар" to "Новый товар", "Мои объявления" to "Мои товары",
            "Подбор шин и дисков" to "Поиск шины", "Заказы магазина" to "Заказы магазина (")) {
            compose.openMenu()
            compose.tap(item)
            compose.waitText(title, substring = true)
            // An open overlay hides the bottom tabs, so the "Доставка" tab label must be gone.
            assertFalse(compose.has("Доставка"))
            back()
            // After going back, the overlay's title must vanish and the tab bar must return.
            compose.waitFor { !compose.has(title, substring = true) && compose.has("Доставка") }
        }
    }

    /**
     * The gms location package is instrumented so that the shadow can replace LocationServices'
     * static factory.
     */
    @Config(shadows = [FusedFromLocationManager::class], instrumentedPackages = ["com.google.android.gms.location"])
    @Test fun goingOnlineSharesLocationAndOfflineStopsService() {
        // Granting the location and notification permissions up front lets the switch go online
        // with no prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        launch("t1")
        compose.waitText("Оффлайн")
        flipSwitch()
        compose.waitText("На линии")
        assertTrue(stub.isOnLine())
        // Robolectric only records the service start, so its intent is kept for running the
        // service by hand below.
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationService::class.java.name, started.component?.className)
        // The one-time location work sends the cached fix once the network is up.
        val lm = context.getSystemService(LocationManager::class.java)!!
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.93; longitude = 30.31; time = System.currentTimeMillis() })
        // Exactly one unique work named "location" must be queued, otherwise single() fails.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("location").get().single()
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        // The stub reports the last location as "latitude,longitude".
        compose.waitFor { stub.lastLocation() == "59.93,30.31" }
        // Robolectric records the start; run the service the app asked for, with a device fix.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.75; longitude = 37.62; time = System.currentTimeMillis() })
        // The service is built from the recorded intent and sent a start command with flags 0 and
        // start id 1. It reads the second fix, 55.75 by 37.62.
        val service = Robolectric.buildService(LocationService::class.java, started).create().startCommand(0, 1)
        compose.waitFor { stub.lastLocation() == "55.75,37.62" }

        flipSwitch()
        compose.waitText("Оффлайн")
        assertFalse(stub.isOnLine())
        // Going offline must stop the same LocationService that going online started.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
    }

    /**
     * No permission is granted here, so flipping the switch first shows the rationale dialog.
     */
    @Test fun deniedLocationShowsRationaleThenSettings() {
        val scenario = launch("t1")
        compose.waitText("Оффлайн")
        flipSwitch()
        compose.waitText("Доступ к геопозиции")
        compose.waitText("Геопозиция нужна", substring = true)
        compose.tap("Продолжить")
        compose.waitForIdle()
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertTrue(Manifest.permission.ACCESS_COARSE_LOCATION in request.requestedPermissions)
            // The permission request is answered by hand with a denial for every permission that
            // was asked for.
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        compose.waitText("Без доступа к геопозиции нельзя выйти на линию.")
        assertFalse(stub.isOnLine())
        // After a denial, a second flip asks the user to enable location in settings rather than
        // asking again.
        flipSwitch()
        compose.waitText("Включите доступ к геопозиции", substring = true)
        compose.tap("Настройки")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun bookingIntentOpensThatBooking() {
        // The booking id goes as a Long extra, 102L. The intent opens booking 102 directly.
        val scenario = launch("t1", Intent(context, MainActivity::class.java).putExtra("ru.zenlevio.master.BOOKING_ID", 102L))
        compose.waitText("Заявка №102")
        assertFalse(compose.has("Заявка больше недоступна."))
        compose.tap("Закрыть")
        compose.waitFor { !compose.has("Заявка №102") }
        // Once the booking has been shown and closed, the extra is gone from the activity's
        // intent.
        scenario.onActivity { assertFalse(it.intent.hasExtra("ru.zenlevio.master.BOOKING_ID")) }
    }

    @Test fun pushTokenReachesServer() {
        launch("t1")
        compose.waitText("Новые заявки")
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("push_token").get().single()
        // The stub has no push token before the work runs, so the later match proves the work
        // delivered it.
        assertEquals(null, stub.fcmToken())
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        compose.waitFor { stub.fcmToken() == FirebaseMessaging.getInstance().token.result }
    }
}
