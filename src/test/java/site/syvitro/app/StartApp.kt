/*
 * Walks the app from MainActivity through each activity it starts, filling in the sign-in form
 * whenever one appears, until a screen stays open. That screen's visible text is printed and its
 * drawing is saved as a PNG under target. Waits time out on the real clock rather than failing, so
 * a slow or unreachable server just leaves the last screen reached.
 */
package site.syvitro.app

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (start.sh), not a test of the suite: runs the launcher activity
 * against the server that syvitro.server names, signs in with start.user and start.password, and
 * prints what the screens show. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private fun idleUntil(done: () -> Boolean) {
        // Uses wall time, not the looper clock: it waits up to 20 seconds, idling the main looper
        // every 20 ms, and returns quietly on timeout.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun started(): Activity? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        ?.let { Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get() }

    private fun texts(view: View): List<String> = when {
        // Hidden views are skipped along with their whole subtree, and masked password fields are
        // never printed.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.transformationMethod !is android.text.method.PasswordTransformationMethod ->
            listOf(view.text.toString()).filter { it.isNotBlank() }
        else -> emptyList()
    }

    private fun show(activity: Activity) {
        // Also stops waiting when the screen has no progress view at all.
        idleUntil { activity.findViewById<View>(R.id.progress)?.isShown != true }
        println("== ${activity.javaClass.simpleName}")
        val root = activity.window.decorView
        texts(root).forEach { println("   $it") }
        runCatching {
            // Zero sizes are raised to 1 because createBitmap rejects them. Any failure while
            // drawing or writing is swallowed, and the screenshot line prints only after the file
            // is written.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(android.graphics.Canvas(bitmap))
            File("target").mkdirs()
            File("target/${activity.javaClass.simpleName}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   (screenshot: target/${activity.javaClass.simpleName}.png)")
        }
    }

    @Test fun start() {
        var screen: Activity? = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        while (screen != null) {
            val current: Activity = screen
            // A screen counts as settled once it finishes or shows the sign-in button, the list or
            // the download button.
            idleUntil { current.isFinishing || current.findViewById<View>(R.id.signIn) != null || current.findViewById<View>(R.id.list) != null || current.findViewById<View>(R.id.download) != null }
            if (current.findViewById<View>(R.id.signIn) != null) {
                current.findViewById<EditText>(R.id.username).setText(System.getProperty("start.user"))
                current.findViewById<EditText>(R.id.password).setText(System.getProperty("start.password"))
                current.findViewById<View>(R.id.signIn).performClick()
                // Waits until the form hands over to the next screen or an error stays shown,
                // which is then printed.
                idleUntil { current.isFinishing || current.findViewById<View>(R.id.error).isShown }
            }
            // A screen that stays open is the last one, while one that finishes leads to the
            // activity it started.
            if (!current.isFinishing) { show(current); return }
            screen = started()
        }
    }
}
