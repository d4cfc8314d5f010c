package site.syvitro.app

import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The profile part shared by MenuActivity and ProfileActivity: the name field, the avatar and a
// status line.

/** Fills the name field and the avatar from the server. */
fun AppCompatActivity.loadProfile(api: Api, session: Session, onStatus: (String) -> Unit) {
    lifecycleScope.launch {
        try {
            val profile = withContext(Dispatchers.IO) { api.profile() }
            val avatar = withContext(Dispatchers.IO) { api.avatarBytes() }?.let { decodePhoto(it) }
            findViewById<EditText>(R.id.username).setText(profile.optString("username", session.username.orEmpty()))
            if (avatar != null) findViewById<ImageView>(R.id.avatar).setImageBitmap(avatar)
        } catch (e: Exception) {
            onStatus(e.message ?: "Could not load the profile.")
        }
    }
}

/** Saves the name field's text as the user's name. */
fun AppCompatActivity.saveProfileName(api: Api, session: Session, onStatus: (String) -> Unit) {
    val name = findViewById<EditText>(R.id.username).text.toString().trim()
    if (name.isEmpty()) return
    lifecycleScope.launch {
        try {
            val json = withContext(Dispatchers.IO) { api.saveName(name) }
            session.username = json.optString("username", name)
            onStatus("Saved.")
        } catch (e: Exception) {
            onStatus(e.message ?: "Could not save the name.")
        }
    }
}

/** Uploads the picked image as the profile picture. */
fun AppCompatActivity.uploadAvatar(api: Api, session: Session, uri: Uri, onStatus: (String) -> Unit) {
    lifecycleScope.launch {
        try {
            val bytes = withContext(Dispatchers.IO) { contentResolver.openInputStream(uri)?.use { it.readBytes() } } ?: return@launch
            withContext(Dispatchers.IO) { api.uploadProfileAvatar(bytes, contentResolver.getType(uri) ?: "image/jpeg") }
            onStatus("Photo saved.")
            loadProfile(api, session, onStatus)
        } catch (e: Exception) {
            onStatus(e.message ?: "Could not save the photo.")
        }
    }
}

/** Shows (or hides, when blank) the profile's status line. */
fun AppCompatActivity.profileStatus(text: String) {
    val label = findViewById<TextView>(R.id.status)
    label.text = text
    label.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
}
