/*
 * Shows one group room and lets the user change it. The room id and name come from the launching
 * intent. load fetches the room detail and show renders it: the title, the rename, avatar and
 * member boxes (each shown only if the matching power is on) and a member list. Every change is
 * sent through act: renaming, adding or removing a member, appointing an admin, setting an admin's
 * powers and removing an admin. act posts the change, and the room detail that comes back is
 * rendered again by show. Avatar uploads follow the same path, and every failure message goes to
 * the status line.
 */
package site.syvitro.app

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GroupActivity : AppCompatActivity() {
    /**
     * Shared by Api for its requests and by the member list, which compares each row's username
     * with session.username.
     */
    private val session by lazy { Session(this) }
    internal val api by lazy { Api(session) }
    /**
     * Defaults to 0 when the intent has no "id" extra; requests are still sent with that value.
     */
    private var roomId = 0
    private var detail: RoomDetail? = null

    // Pick an image from the device and upload it as the group avatar.
    private val pickAvatar = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { uploadAvatar(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        roomId = intent.getIntExtra("id", 0)
        setContentView(R.layout.activity_group)
        // This intent-supplied name is a placeholder until load replaces it with the server's
        // title.
        findViewById<TextView>(R.id.title).text = intent.getStringExtra("name") ?: "Group"
        findViewById<Button>(R.id.back).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.members).layoutManager = LinearLayoutManager(this)
        findViewById<Button>(R.id.renameSave).setOnClickListener { rename() }
        findViewById<Button>(R.id.addMember).setOnClickListener { addMember() }
        findViewById<Button>(R.id.avatar).setOnClickListener { pickAvatar.launch("image/*") }
        // Runs after all listeners are wired; the power-gated boxes keep their layout visibility
        // until the response arrives.
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            try {
                // The request runs on the IO dispatcher and show runs back on the main thread; the
                // job is tied to lifecycleScope, so it is cancelled if the activity is destroyed.
                val d = withContext(Dispatchers.IO) { api.room(roomId) }
                show(d)
            } catch (e: Exception) {
                status(e.message ?: "Could not load the group.")
            }
        }
    }

    /**
     * Every call rebuilds the adapter and recomputes each box's visibility from powers, so a power
     * lost on the server hides its control after the next response.
     */
    private fun show(d: RoomDetail) {
        detail = d
        findViewById<TextView>(R.id.title).text = d.title
        // Overwrites the rename field with the server title, discarding any unsaved edit.
        findViewById<EditText>(R.id.renameInput).setText(d.title)
        findViewById<View>(R.id.renameBox).visibility = if (d.powers.rename) View.VISIBLE else View.GONE
        findViewById<View>(R.id.avatar).visibility = if (d.powers.avatar) View.VISIBLE else View.GONE
        findViewById<View>(R.id.memberBox).visibility = if (d.powers.members) View.VISIBLE else View.GONE
        findViewById<RecyclerView>(R.id.members).adapter = MemberAdapter(d)
    }

    private fun rename() {
        val title = findViewById<EditText>(R.id.renameInput).text.toString().trim()
        // A blank title is ignored silently, with no request and no message.
        if (title.isEmpty()) return
        act(mapOf("action" to "rename", "title" to title))
    }

    private fun addMember() {
        val name = findViewById<EditText>(R.id.memberName).text.toString().trim()
        if (name.isEmpty()) return
        act(mapOf("action" to "add_member", "username" to name))
        // Cleared as soon as the request is launched, not on success, so a failed add still loses
        // the typed name.
        findViewById<EditText>(R.id.memberName).setText("")
    }

    /**
     * Sends the field map as one room action and expects the full updated room back; e.g. renaming
     * to "Team" sends {"action": "rename", "title": "Team"}.
     */
    private fun act(fields: Map<String, Any>) {
        lifecycleScope.launch {
            try {
                val d = withContext(Dispatchers.IO) { api.roomAction(roomId, fields) }
                // Passing a blank string hides the status line, clearing an earlier error.
                show(d); status("")
            } catch (e: Exception) {
                status(e.message ?: "You cannot do that.")
            }
        }
    }

    // Read the picked photo and upload it as the group avatar; re-render with the result.
    private fun uploadAvatar(uri: Uri) {
        // Falls back to JPEG when the resolver reports no type.
        val mime = contentResolver.getType(uri) ?: "image/jpeg"
        lifecycleScope.launch {
            try {
                // The whole image is read into memory on the IO dispatcher, and a failed read shows
                // below like a failed upload; if the resolver gives no stream, the pick is dropped
                // with no status shown.
                val bytes = withContext(Dispatchers.IO) { contentResolver.openInputStream(uri)?.use { it.readBytes() } } ?: return@launch
                // The upload is a second IO call, made only after the read returns bytes.
                val d = withContext(Dispatchers.IO) { api.uploadRoomAvatar(roomId, bytes, mime) }
                show(d)
            } catch (e: Exception) {
                status(e.message ?: "Could not change the avatar.")
            }
        }
    }

    private fun status(text: String) {
        // Blank text hides the view; any other text shows it.
        findViewById<TextView>(R.id.status).let { it.text = text; it.visibility = if (text.isBlank()) View.GONE else View.VISIBLE }
    }

    // Renders the members list, plus per-member controls: the owner can appoint an
    // admin and adjust (checkboxes) or revoke an admin's capabilities, and anyone
    // with the members power can remove a plain member other than themselves.
    private inner class MemberAdapter(private val room: RoomDetail) : RecyclerView.Adapter<MemberAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.name)
            val appoint: Button = view.findViewById(R.id.appoint)
            val remove: Button = view.findViewById(R.id.remove)
            val powers: View = view.findViewById(R.id.powers)
            val canRename: CheckBox = view.findViewById(R.id.canRename)
            val canAvatar: CheckBox = view.findViewById(R.id.canAvatar)
            val canMembers: CheckBox = view.findViewById(R.id.canMembers)
            val canDelete: CheckBox = view.findViewById(R.id.canDelete)
            val canThreads: CheckBox = view.findViewById(R.id.canThreads)
            val savePowers: Button = view.findViewById(R.id.savePowers)
            val removeAdmin: Button = view.findViewById(R.id.removeAdmin)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_member, parent, false))
        override fun getItemCount() = room.members.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val m = room.members[position]
            // Owner takes precedence, so a member flagged both owner and admin is labelled
            // "Creator".
            val role = when { m.owner -> "Creator"; m.admin -> "Admin"; else -> "" }
            // For example, username "u1" with the admin flag shows as "u1 · Admin".
            holder.name.text = if (role.isBlank()) m.username else "${m.username} · $role"

            // This is the viewing user's power over the room, not a flag of member m.
            val isOwner = room.powers.owner
            // Owner appoints a new admin to a plain member.
            holder.appoint.visibility = if (isOwner && !m.owner && !m.admin) View.VISIBLE else View.GONE
            // Listeners are reassigned on every bind because holders are recycled, so each click
            // uses the id of the member currently bound.
            holder.appoint.setOnClickListener { act(mapOf("action" to "appoint", "user_id" to m.id)) }

            holder.remove.visibility =
                if (room.powers.members && !m.owner && !m.admin && m.username != session.username) View.VISIBLE else View.GONE
            holder.remove.setOnClickListener { act(mapOf("action" to "remove_member", "user_id" to m.id)) }

            // The owner can fine-tune (checkboxes) or revoke an admin.
            holder.powers.visibility = if (isOwner && m.admin) View.VISIBLE else View.GONE
            // Reset from m on every bind so a recycled row never keeps another member's ticks;
            // unsaved ticks are lost on re-render.
            holder.canRename.isChecked = m.canRename; holder.canAvatar.isChecked = m.canAvatar
            holder.canMembers.isChecked = m.canMembers; holder.canDelete.isChecked = m.canDelete
            holder.canThreads.isChecked = m.canThreads
            holder.savePowers.setOnClickListener {
                // All five flags are sent together as 1 or 0; e.g. ticking only rename and threads
                // sends can_rename 1, can_threads 1 and the other three as 0.
                act(mapOf(
                    "action" to "powers", "user_id" to m.id,
                    "can_rename" to (if (holder.canRename.isChecked) 1 else 0),
                    "can_avatar" to (if (holder.canAvatar.isChecked) 1 else 0),
                    "can_members" to (if (holder.canMembers.isChecked) 1 else 0),
                    "can_delete" to (if (holder.canDelete.isChecked) 1 else 0),
                    "can_threads" to (if (holder.canThreads.isChecked) 1 else 0))) }
            // Like the other actions, the response replaces the whole room view.
            holder.removeAdmin.setOnClickListener { act(mapOf("action" to "remove_admin", "user_id" to m.id)) }
        }
    }
}
