package site.syvitro.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val M = "messenger.app-service.example/api/"
const val A = "assistant.app-service.example/api/"

/**
 * Shared by the tests: a MockWebServer that the app reaches through the syvitro.server setting,
 * answering by path ("host/path", no query) and recording what the app sent.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    val app: Application get() = RuntimeEnvironment.getApplication()
    val routes = mutableMapOf<String, (RecordedRequest) -> String>()
    val sent = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()

    @Before fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                sent += request
                val path = request.requestUrl!!.encodedPath.removePrefix("/")
                val answer = routes[path]?.invoke(request)
                    ?: return MockResponse().setResponseCode(404).setBody("""{"ok":false,"error":"No route $path"}""")
                return if (answer.startsWith("!")) MockResponse().setResponseCode(400).setBody(answer.drop(1))
                else MockResponse().setBody(answer)
            }
        }
        server.start()
        System.setProperty("syvitro.server", server.url("/").toString())
    }

    @After fun stopServer() {
        System.clearProperty("syvitro.server")
        server.shutdown()
    }

    /** Answers [path] with [json]; a body starting with "!" is refused with status 400. */
    fun route(path: String, json: String) { routes[path] = { json } }

    fun signIn() { Session(app).apply { token = "a".repeat(64); username = "ann" } }

    /** The requests sent to [path], as JSON bodies (a GET gives an empty object). */
    fun bodies(path: String) = sent.filter { it.requestUrl!!.encodedPath == "/$path" }
        .map { org.json.JSONObject(it.body.clone().readUtf8().ifBlank { "{}" }) }

    /** Idles the main looper until [done] holds: the app's IO calls come back on it. */
    fun waitFor(what: String = "the app", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    inline fun <reified T : Activity> launch(intent: Intent = Intent(RuntimeEnvironment.getApplication(), T::class.java)): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** The activity this one started last, launched. */
    inline fun <reified T : Activity> next(): T {
        val started = shadowOf(app).nextStartedActivity
        check(started?.component?.className == T::class.java.name) { "started ${started?.component}" }
        return launch(started)
    }

    fun Activity.shown(id: Int) = findViewById<View>(id)?.isShown == true
}
