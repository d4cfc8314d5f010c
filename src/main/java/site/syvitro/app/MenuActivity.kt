/*
 * Menu screen that opens the contacts, chat, group, roulette and bump screens, picks a night-mode
 * theme, signs out, and edits the profile name and picture. Session and Api are built lazily once
 * and shared by the image-picker callback, sign-out and the profile helpers. The picker is
 * registered as a field because result launchers must be registered before the activity starts.
 * Sign-out runs logout off the main thread, then stops the inbox service and replaces the task
 * with the login screen.
 */
package site.syvitro.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MenuActivity : AppCompatActivity() {
    /**
     * Lazy defers building Session until first use in onCreate, after the activity is attached and
     * usable as a context.
     */
    private val session by lazy { Session(this) }
    private val api by lazy { Api(session) }

    // Picks an image and uploads it as the profile picture.
    private val pick = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uploadAvatar(api, session, uri) { profileStatus(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        findViewById<Button>(R.id.back).setOnClickListener { finish() }

        // Contacts.
        findViewById<Button>(R.id.addContact)
            .setOnClickListener { startActivity(Intent(this, PeopleActivity::class.java)) }

        // Start a Chat.
        findViewById<Button>(R.id.startChat)
            .setOnClickListener { startActivity(Intent(this, StartChatActivity::class.java)) }

        // New Group.
        findViewById<Button>(R.id.newGroup)
            .setOnClickListener { startActivity(Intent(this, NewGroupActivity::class.java)) }

        // Roulette / Bump.
        findViewById<Button>(R.id.roulette)
            .setOnClickListener { startActivity(Intent(this, RouletteActivity::class.java)) }
        findViewById<Button>(R.id.bump)
            .setOnClickListener { startActivity(Intent(this, BumpActivity::class.java)) }

        // Theme preference — highlight the active choice, persist on tap.
        // Values are AppCompatDelegate's night modes: follow the system, light or dark.
        val themes = listOf(R.id.themeSystem to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
                            R.id.themeLight to AppCompatDelegate.MODE_NIGHT_NO,
                            R.id.themeDark to AppCompatDelegate.MODE_NIGHT_YES)
        // Reads the stored preference on every call, so a repaint after a tap reflects the new
        // value; e.g. cur = MODE_NIGHT_YES gives themeDark white text on bg_chip_on and the other
        // two ink text on bg_chip.
        fun paintThemes() {
            val cur = ThemePref.get(this)
            for ((id, v) in themes) {
                val tv = findViewById<TextView>(id)
                // A stored value matching none of the three modes leaves every chip unhighlighted.
                tv.setBackgroundResource(if (v == cur) R.drawable.bg_chip_on else R.drawable.bg_chip)
                tv.setTextColor(if (v == cur) Color.WHITE else getColor(R.color.ink))
            }
        }
        for ((id, v) in themes) findViewById<TextView>(id).setOnClickListener {
            ThemePref.set(this, v); paintThemes()
        }
        paintThemes()

        // Sign out.
        findViewById<Button>(R.id.signOut).setOnClickListener {
            lifecycleScope.launch {
                // The coroutine suspends here until logout returns, so the service stop and
                // navigation below always follow it.
                withContext(Dispatchers.IO) { api.logout() }
                stopService(Intent(this@MenuActivity, InboxService::class.java))
                // NEW_TASK with CLEAR_TASK drops the whole existing task, so Back from login
                // cannot return to signed-in screens.
                startActivity(
                    Intent(this@MenuActivity, LoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
                finish()
            }
        }

        // Profile — name + picture.
        findViewById<Button>(R.id.primary).setOnClickListener {
            // The reload starts inside the save callback, so it runs after the save instead of
            // racing it.
            saveProfileName(api, session) { profileStatus(it); loadProfile(api, session) { profileStatus(it) } }
        }
        findViewById<Button>(R.id.secondary).setOnClickListener { pick.launch("image/*") }
        // Runs on every creation, including recreation after a configuration change.
        loadProfile(api, session) { profileStatus(it) }
    }
}
