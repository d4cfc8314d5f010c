/*
 * Checks the version gate. With min_version 19 the login and home screens stay open, with 20 they
 * close and open UpdateActivity, and a latest above 19 makes home show an update dialog. Every
 * reply comes from version, which fixes the apk link and message, so the update screen's texts and
 * download intent can be compared against them.
 */
package site.syvitro.app

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class VersionGateTest : AppTest() {
    private fun version(min: Int, latest: Int = 19, important: Boolean = false) = route(M + "version.php",
        """{"min_version":$min,"latest":$latest,"important":$important,"apk":"https://get.example/app.apk","message":"Update now"}""")

    @Test fun minVersionAbove19OpensUpdateFromLogin() {
        version(19)
        val login = launch<LoginActivity>()
        waitFor("the form") { login.findViewById<Button>(R.id.signIn) != null }
        assertFalse(login.isFinishing)

        version(20)
        val gated = launch<LoginActivity>()
        waitFor("the gate") { gated.isFinishing }
        val update = next<UpdateActivity>()
        assertEquals("Update now", update.findViewById<TextView>(R.id.message).text.toString())
        assertEquals("https://get.example/app.apk", update.findViewById<TextView>(R.id.link).text.toString())
        // The download button starts a view intent for the apk link.
        update.findViewById<Button>(R.id.download).performClick()
        val download = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals("https://get.example/app.apk", download.dataString)
        // Back goes through a registered callback, and pressing it finishes the update screen.
        assertTrue(update.onBackPressedDispatcher.hasEnabledCallbacks())
        update.onBackPressedDispatcher.onBackPressed()
        assertTrue(update.isFinishing)
    }

    @Test fun minVersionAbove19OpensUpdateFromHome() {
        signIn()
        version(19)
        val home = launch<MainActivity>()
        waitFor("home") { home.findViewById<View>(R.id.list) != null }
        assertFalse(home.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())

        version(20)
        val gated = launch<MainActivity>()
        waitFor("the gate") { gated.isFinishing }
        next<UpdateActivity>()
    }

    private fun prompt(latest: Int, important: Boolean = false): AlertDialog? {
        signIn()
        version(19, latest, important)
        // Clears dialogs left by earlier launches in the same test, so only this launch's prompt
        // is returned.
        ShadowDialog.reset()
        val home = launch<MainActivity>()
        waitFor("home") { home.findViewById<View>(R.id.list) != null }
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    @Test fun updatePromptKeepsDismissalUnlessImportant() {
        val light = prompt(20)!!
        assertTrue(shadowOf(light).isCancelable)
        light.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Dismissing the light prompt for 20 is remembered: the next launch with the same latest
        // shows no dialog.
        assertNull(prompt(20))

        // important overrides that dismissal, hides the dismiss button and makes the dialog
        // impossible to cancel.
        val important = prompt(20, important = true)!!
        assertTrue(important.isShowing)
        assertEquals(View.GONE, important.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(important).isCancelable)
        // A latest newer than the dismissed 20 prompts again.
        assertTrue(prompt(21)!!.isShowing)
    }
}
