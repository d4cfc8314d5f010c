/*
 * Checks the menu and profile screens: the theme chips, sign-out, and the shared profile flow of
 * showing, renaming and uploading a photo. Tests sign in, answer profile.php with the name ann and
 * launch the screen. serveAvatar wraps the server's dispatcher so that only the avatar path
 * answers with real PNG bytes. showsSavesAndUploads runs the same steps against either screen.
 */
package site.syvitro.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MenuTest : AppTest() {
    private inline fun <reified T : Activity> open(): T {
        signIn()
        route(M + "profile.php", """{"username":"ann"}""")
        return launch<T>()
    }

    /**
     * The selected chip is drawn with white text, so the text colour tells which theme is chosen.
     */
    private fun Activity.chipColor(id: Int) = findViewById<TextView>(id).currentTextColor

    @Test fun themeChipsAreKeptAppliedAndHighlighted() {
        val menu = open<MenuActivity>()
        assertEquals(Color.WHITE, menu.chipColor(R.id.themeSystem))
        menu.findViewById<TextView>(R.id.themeDark).performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // A fresh launch must highlight the dark chip, which proves the choice is kept, not just
        // applied.
        val again = launch<MenuActivity>()
        assertEquals(Color.WHITE, again.chipColor(R.id.themeDark))
        assertTrue(again.chipColor(R.id.themeSystem) != Color.WHITE)
        again.findViewById<TextView>(R.id.themeLight).performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals(Color.WHITE, again.chipColor(R.id.themeLight))
        again.findViewById<TextView>(R.id.themeSystem).performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }

    @Test fun signOutLogsOutStopsInboxAndOpensLogin() {
        route(A + "logout.php", """{"ok":true}""")
        val menu = open<MenuActivity>()
        menu.findViewById<Button>(R.id.signOut).performClick()
        waitFor("sign out") { menu.isFinishing }
        val logout = sent.single { it.path!!.endsWith("logout.php") }
        assertEquals("POST", logout.method)
        // The logout POST carries the signed-in token, sixty-four 'a' characters, as a Bearer
        // value.
        assertEquals("Bearer " + "a".repeat(64), logout.getHeader("Authorization"))
        assertNull(Session(app).token)
        assertEquals(InboxService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The login screen is started as a new task that clears the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
    }

    /** Answers the avatar with a real image, which the string routes can't carry. */
    private fun serveAvatar() {
        // A 2x2 bitmap compressed to PNG bytes is enough to decode into a drawable.
        val png = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Keeps the old dispatcher so every other path is still answered by the routes.
        val routed = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path!!.endsWith("me-avatar.php")) MockResponse().setBody(Buffer().write(png))
                else routed.dispatch(request)
        }
    }

    private fun showsSavesAndUploads(screen: Activity) {
        // Waits for both the loaded name and a decoded avatar before changing anything.
        waitFor("the name") { screen.findViewById<EditText>(R.id.username).text.toString() == "ann" }
        waitFor("the avatar") { screen.findViewById<ImageView>(R.id.avatar).drawable != null }
        val status = screen.findViewById<TextView>(R.id.status)

        // The name changes to bob on both POST and GET, so a reload after saving does not undo it.
        routes[M + "profile.php"] = { if (it.method == "POST") """{"ok":true,"username":"bob"}""" else """{"username":"bob"}""" }
        screen.findViewById<EditText>(R.id.username).setText(" bob ")
        screen.findViewById<Button>(R.id.primary).performClick()
        waitFor("saved") { status.text.toString() == "Saved." }
        // Picks the last profile.php body that has a username, which is the save's body; the name
        // must have been trimmed.
        assertEquals("bob", bodies(M + "profile.php").last { it.has("username") }.getString("username"))
        assertEquals("bob", Session(app).username)

        val photo = Uri.parse("content://picker.test/photo/1")
        shadowOf(screen.contentResolver).registerInputStream(photo, "PHOTO-BYTES".byteInputStream())
        screen.findViewById<Button>(R.id.secondary).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        waitFor("the upload") { status.text.toString() == "Photo saved." }
        // The photo goes to api/profile.php as the last multipart request, with an avatar field
        // holding the picked bytes.
        val upload = sent.last { it.getHeader("Content-Type")?.startsWith("multipart/") == true }
        assertTrue(upload.path!!.endsWith("api/profile.php"))
        val form = upload.body.readUtf8()
        assertTrue("PHOTO-BYTES" in form && "name=\"avatar\"" in form)
    }

    @Test fun menuProfileShowsSavesAndUploads() {
        serveAvatar()
        showsSavesAndUploads(open<MenuActivity>())
    }

    @Test fun profileScreenShowsSavesAndUploads() {
        serveAvatar()
        showsSavesAndUploads(open<ProfileActivity>())
    }
}
