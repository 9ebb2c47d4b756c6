package com.dalrarel.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Backend

/** Starts the backend stand-in on base.url's port and MainActivity as the launcher does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // A standard test dispatcher resumes the screens' coroutines on the main thread, as the app's
    // own dispatcher does; the default unconfined one resumes them on the network's threads.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    val backend = Backend()
    val app: App get() = ApplicationProvider.getApplicationContext()
    val repo get() = app.repository
    var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startBackend() = backend.start(URI(BuildConfig.BASE_URL).port)

    @After fun stop() {
        // Lets a snackbar still on screen time out, so the rule finds the app idle.
        compose.mainClock.advanceTimeBy(5_000)
        scenario?.close()
        backend.server.shutdown()
    }

    fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    fun signedIn(user: String = "alice") = runBlocking { repo.login(user, "$user-pass") }

    fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Paths of the requests the backend has received since the last call. */
    fun paths(): List<String> = generateSequence { backend.server.takeRequest(0, TimeUnit.SECONDS) }
        .map(RecordedRequest::path).map { it!!.substringBefore('?') }.toList()
}
