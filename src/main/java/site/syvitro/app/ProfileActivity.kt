/*
 * Shows a profile screen. On open it loads the profile. The primary button saves the name and then
 * reloads. A picked image is uploaded at once as the avatar. Every call gets the same lazily built
 * api and session, and each callback's text goes to profileStatus.
 */
package site.syvitro.app

import android.net.Uri
import android.os.Bundle
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

class ProfileActivity : AppCompatActivity() {
    /**
     * Lazy, so Session(this) is first built during onCreate, not when the activity is constructed.
     */
    internal val session by lazy { Session(this) }
    internal val api by lazy { Api(session) }

    // Avatar picker; uploads immediately on pick.
    private val pick = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) uploadAvatar(api, session, uri) { profileStatus(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        findViewById<Button>(R.id.back).setOnClickListener { finish() }
        findViewById<Button>(R.id.primary).setOnClickListener {
            // The reload runs only inside the save callback, after the save has reported its
            // message.
            saveProfileName(api, session) { msg ->
                profileStatus(msg)
                loadProfile(api, session) { profileStatus(it) }
            }
        }
        findViewById<Button>(R.id.secondary).setOnClickListener { pick.launch("image/*") }
        loadProfile(api, session) { profileStatus(it) }
    }
}
