/*
 * Runs a foreground service that, once Session holds a token, polls the server every three seconds
 * for the chat list and for incoming calls. Each pass sets the launcher badge from the unread
 * total, compares each conversation's newest message id with a per-key baseline stored in Session,
 * and posts or cancels message notifications. Ringing calls are tracked in an in-memory set, so
 * each call raises one full-screen notification and ringtone, which are cleared once it stops
 * ringing. onCreate registers the channels that the later steps post to.
 */
package site.syvitro.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Foreground service that watches for new chatchat messages and incoming calls,
 *  posts notifications and updates the launcher badge count. */
class InboxService : Service() {
    /**
     * The supervisor job and IO dispatcher keep the blocking Api calls off the main thread, and
     * onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the single polling coroutine, so repeated onStartCommand calls don't start a second
     * loop.
     */
    private var job: Job? = null
    /**
     * Ids of calls that already have a notification; it lives only in memory and starts empty
     * whenever the service is recreated.
     */
    private val notifiedCalls = mutableSetOf<Int>()

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("inbox", "ChatChat", NotificationManager.IMPORTANCE_DEFAULT))
        val ringSound = android.net.Uri.parse("android.resource://$packageName/${R.raw.ring}")
        // The app can't change a channel's sound after the channel is first created, so these
        // audio settings apply only when this id is new on the device.
        val ch = NotificationChannel("calls8", "Calls", NotificationManager.IMPORTANCE_HIGH)
        ch.setSound(ringSound, android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setLegacyStreamType(AudioManager.STREAM_RING).build())
        ch.enableVibration(true)
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
        nm.createNotificationChannel(ch)
        // Minimal importance keeps the persistent foreground notification unobtrusive.
        nm.createNotificationChannel(NotificationChannel("listening", "Listening", NotificationManager.IMPORTANCE_MIN))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = Notification.Builder(this, "listening")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(getString(R.string.section_chatchat))
            .setContentText(getString(R.string.listening))
            .build()
        // From Q onward the foreground service type is passed explicitly; both branches post
        // notification id 7.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(7, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(7, n)
        }
        if (job == null) job = scope.launch { loop() }
        // START_STICKY lets the system recreate the service, and the new instance's null job
        // restarts the loop.
        return START_STICKY
    }

    private suspend fun loop() {
        val session = Session(this)
        val api = Api(session)
        while (currentCoroutineContext().isActive) {
            try {
                // With no token the pass does nothing but wait, so polling resumes by itself after
                // login.
                if (session.token != null) {
                    val chats = api.chatChats()
                    // The badge total counts every chat, threads included, before threads are
                    // skipped below.
                    val total = LauncherBadge.countUnread(chats)
                    LauncherBadge.update(this, total)
                    for (c in chats) {
                        if (c.kind == "thread") continue
                        val key = "${c.kind}:${c.id}"
                        // Read convo: clear its notification.
                        if (!c.unread)
                            getSystemService(NotificationManager::class.java).cancel(noteId(c))
                        val last = session.lastSeen(key)
                        // A key with no last seen id counts as never seen, so its current
                        // message is recorded as the baseline without notifying; the first poll
                        // does not alert for old messages. An empty convo's baseline is 0.
                        if (last < 0) { session.setLastSeen(key, c.lastId); continue }
                        // Example: with a baseline of 40 and a lastId of 42 the convo is fresh,
                        // and the baseline moves to 42 even when no notification is posted, so a
                        // message read in the open chat never alerts later.
                        val fresh = c.lastId > last
                        // Notify when a convo that isn't open has a new, unread message.
                        if (fresh && c.unread && key != Session.openChat)
                            notify(c, total)
                        if (fresh) session.setLastSeen(key, c.lastId)
                    }
                    // Runs only after the chat steps succeed, so an exception there also skips
                    // call checks for that pass.
                    watchCalls(api)
                }
            } catch (_: Exception) {}
            // delay is cancellable, so scope.cancel ends the loop here.
            delay(3000)
        }
    }

    private fun watchCalls(api: Api) {
        val calls = api.incomingCalls()
        val ringing = calls.filter { it.status == "ringing" && it.state == "invited" }
        val active = ringing.map { it.id }.toSet()
        val nm = getSystemService(NotificationManager::class.java)
        // Clear notifications for calls that are no longer ringing.
        (notifiedCalls - active).forEach { id ->
            nm.cancel(id + 8000)
            // Stops the ringtone only if the cleared call is the one recorded as ringing.
            if (Session.ringing == id) { Session.ringing = 0; PhoneRing.stop("in") }
        }
        // Dropping ids that stopped ringing means the same call id would notify again if it rang
        // later.
        notifiedCalls.retainAll(active)
        // Notify fullscreen for new ringing calls.
        for (call in ringing) {
            if (call.id in notifiedCalls) continue
            notifiedCalls.add(call.id)
            // When several new calls arrive together, the last one processed becomes
            // Session.ringing.
            Session.ringing = call.id
            notifyCall(call)
        }
    }

    /**
     * Gives each convo its own notification id and request code, for example room 5 becomes 200005
     * and any other kind with id 5 becomes 100005.
     */
    private fun noteId(c: ChatRow) = (if (c.kind == "room") 200_000 else 100_000) + c.id

    private fun notify(c: ChatRow, total: Int) {
        val intent = Intent(this, ChatThreadActivity::class.java).apply {
            putExtra("chatId", c.id); putExtra("id", c.id); putExtra("kind", c.kind)
            putExtra("name", c.name)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The per-convo request code keeps these PendingIntents distinct, and FLAG_UPDATE_CURRENT
        // refreshes their extras on reuse.
        val pi = PendingIntent.getActivity(this, noteId(c), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(this, "inbox")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(c.name.ifBlank { getString(R.string.section_chatchat) })
            .setContentText(c.preview.ifBlank { "New message" })
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setNumber(total)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .build()
        getSystemService(NotificationManager::class.java).notify(noteId(c), n)
    }

    private fun notifyCall(call: CallInfo) {
        // Falls back from callerName to the member whose id matches callerId, then to a fixed
        // label.
        val callerName = call.callerName.ifBlank {
            call.members.find { it.id == call.callerId }?.username ?: "Incoming call"
        }
        PhoneRing.start(this, "in", AudioManager.STREAM_RING)
        val openIntent = Intent(this, IncomingCallActivity::class.java).apply {
            putExtra("callId", call.id); putExtra("name", callerName)
            putExtra("video", call.video)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Both intents target the same activity, so separate request codes keep them apart; for
        // call 12 they are 5012 and 6012, and the notification id is 8012.
        val fullScreenPi = PendingIntent.getActivity(this, call.id + 5000, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val declineIntent = Intent(this, IncomingCallActivity::class.java).apply {
            putExtra("callId", call.id); putExtra("name", callerName)
            putExtra("decline", true)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val declinePi = PendingIntent.getActivity(this, call.id + 6000, declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val nb = Notification.Builder(this, "calls8")
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(callerName)
            .setContentText(getString(
                if (call.video) R.string.call_video_incoming else R.string.call_incoming))
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(fullScreenPi)
            .setFullScreenIntent(fullScreenPi, true)
        // CallStyle exists only from API 31, and older versions show the plain notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val caller = Person.Builder().setName(callerName).setImportant(true).build()
            nb.setStyle(Notification.CallStyle.forIncomingCall(caller, declinePi, fullScreenPi))
        }
        val n = nb.build()
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or opened.
        n.flags = n.flags or Notification.FLAG_INSISTENT
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(call.id + 8000, n)
        // Any exception from launching directly is ignored, and the notification's full-screen
        // intent remains.
        runCatching { startActivity(openIntent) }
    }

    override fun onDestroy() {
        // Cancelling the scope stops polling, but notifications already posted stay.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Binding is unsupported, and clients get no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
