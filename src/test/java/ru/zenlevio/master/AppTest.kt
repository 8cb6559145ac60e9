package ru.zenlevio.master

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.widget.Toast
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowLooper
import backend.BackendStub
import ru.zenlevio.master.data.TokenManager
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="

/** The replacement backend (stubs/server), started once per test JVM; ApiClient reads its address. */
object Backend {
    val stub: BackendStub by lazy {
        // The JDK's HttpURLConnection knows no PATCH, which Android's does: let it through here.
        HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
            .let { @Suppress("UNCHECKED_CAST") (it.get(null) as Array<String>)[6] = "PATCH" }
        BackendStub.start(0).also { System.setProperty("zenlevio.api.url", it.baseUrl()) }
    }
}

/**
 * Under the test rule a coroutine resumed from Dispatchers.IO stays on that thread, where Android
 * would be back on the main one; toasts made there then find the main looper.
 */
@Implements(Toast::class)
class OffMainToast : ShadowToast() {
    @Implementation protected fun getLooper(looper: Looper?): Looper = looper ?: Looper.getMainLooper()
}

/** Launches MainActivity against the replacement backend, optionally already logged in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OffMainToast::class])
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val stub get() = Backend.stub
    val context: Context get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startBackend() {
        stub
        // Android keeps one application per process; this JVM makes one per test, and the shared
        // view-model factory would keep handing the first one to CallLoginViewModel.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    @After fun close() { scenario?.close() }

    /** The oldest intent the app started an activity with and the test has not yet looked at. */
    fun nextIntent(): Intent = shadowOf(context as Application).nextStartedActivity

    /** Taps [button], which opens the gallery picker, and hands back [image] (a 1x1 PNG) as the picked image. */
    fun pickPhoto(scenario: ActivityScenario<MainActivity>, button: String, image: ByteArray = Base64.decode(PNG, Base64.DEFAULT)) {
        val uri = Uri.parse("content://media/external/images/1")
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(image))
        compose.tap(button)
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    fun launch(token: String? = null, intent: Intent? = null): ActivityScenario<MainActivity> {
        token?.let { TokenManager(context).saveToken(it) }
        return (if (intent != null) ActivityScenario.launch<MainActivity>(intent)
        else ActivityScenario.launch(MainActivity::class.java)).also { scenario = it }
    }
}

/** Lets the main looper's clock and the backend's threads run until [condition] holds. */
fun ComposeTestRule.waitFor(seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) {
            "condition not met in time; shown: " + onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
                .fetchSemanticsNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        }
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        waitForIdle()
        Thread.sleep(20)
    }
}

/** Clicks the unlabelled button on screen that [pick] chooses. */
fun ComposeTestRule.clickUnlabelled(pick: (List<SemanticsNode>) -> SemanticsNode) {
    val id = pick(onAllNodes(hasClickAction()).fetchSemanticsNodes().filter {
        it.config.getOrNull(SemanticsProperties.Role) == Role.Button && it.config.getOrNull(SemanticsProperties.Text) == null
    }).id
    onNode(SemanticsMatcher("unlabelled button") { it.id == id }).performClick()
}

/** The top bar's menu button, which has no label: the rightmost unlabelled button near the top. */
fun ComposeTestRule.openMenu() = clickUnlabelled { buttons ->
    buttons.filter { it.boundsInRoot.top < it.boundsInRoot.height * 3 }.maxBy { it.boundsInRoot.right }
}

/** Scrolls the screen's list until a node with [text] is composed, waiting for it to load. */
fun ComposeTestRule.scrollTo(text: String): SemanticsNodeInteraction {
    waitFor { runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess }
    return waitText(text)
}

fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

fun ComposeTestRule.tap(text: String) = waitText(text).performClick()

fun ComposeTestRule.click(text: String, substring: Boolean = false) =
    waitText(text, substring).performScrollTo().performClick()

fun ComposeTestRule.has(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitText(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    waitFor { has(text, substring) }
    return onAllNodesWithText(text, substring = substring).onFirst()
}
