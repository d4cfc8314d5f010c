package site.syvitro.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build

// Call ring / ringback player: a raw MediaPlayer on the bundled sound, with the
// system Ringtone as a fallback, both tolerant of the sound not being there.
// Ownership-tagged: a stale stop for another owner cannot cut the current ring.
object PhoneRing {
    private var player: MediaPlayer? = null
    private var ringtone: Ringtone? = null
    private var owner: String? = null

    // Routing saved exactly once per ring cycle.
    private var routed = false
    private var savedMode = 0
    private var savedSpeaker = false

    // Saved exactly once per cycle, BEFORE we touch the level.
    private var savedVolume = -1
    private var volumeStream = AudioManager.STREAM_RING

    // Held for the whole ring. Released in restore().
    private var focus: AudioFocusRequest? = null

    /**
     * Play the ring, or the outgoing ringback if [who] is "out". Looped at full
     * player volume and cancellable; tagged with who owns it so a stop from
     * another owner leaves it playing.
     */
    fun start(context: Context, who: String, stream: Int) {
        // A repeat start from the same owner while sound is playing is a no-op. A different owner,
        // or a stalled player, gets a fresh start.
        if (owner == who && (player?.isPlaying == true || ringtone?.isPlaying == true)) return

        // This frees only the players. Saved routing, saved volume and the focus field stay as
        // they are until restore().
        releasePlayer() // restart cleanly for a new ring / owner
        owner = who

        val app = context.applicationContext
        val am = app.getSystemService(AudioManager::class.java)

        // Save routing ONCE per cycle so restore() gives back the original state.
        if (!routed) {
            savedMode = am.mode
            savedSpeaker = am.isSpeakerphoneOn
            routed = true
        }

        // The voice-call stream is used for the outgoing ringback. Any other stream is treated as a
        // ringtone.
        val usage = if (stream == AudioManager.STREAM_VOICE_CALL) AudioAttributes.USAGE_VOICE_COMMUNICATION
                    else AudioAttributes.USAGE_NOTIFICATION_RINGTONE
        val attrs = AudioAttributes.Builder()
            .setUsage(usage)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setLegacyStreamType(stream)
            .build()

        // Mode and speaker are forced on every start, but the original values are only captured on
        // the first start of a cycle.
        am.mode = if (stream == AudioManager.STREAM_VOICE_CALL) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_RINGTONE
        am.isSpeakerphoneOn = true
        // Make it audible: when the stream's level is zero, raise it.
        boost(am, stream)
        val focusReq = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attrs).build()
        am.requestAudioFocus(focusReq)
        focus = focusReq

        // Prefer the raw asset via MediaPlayer; fall back to the system Ringtone
        // if the asset can't be played.
        var mp: MediaPlayer? = null
        try {
            val resId = if (who == "out") R.raw.ringback else R.raw.ring
            val afd = app.resources.openRawResourceFd(resId)
            mp = MediaPlayer()
            mp.setAudioAttributes(attrs)
            // The player holds its own reference once setDataSource returns, so the descriptor is
            // closed then, or when setDataSource throws.
            afd.use { mp.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            mp.isLooping = true
            mp.setVolume(1f, 1f)
            mp.prepare()
            mp.start()
            // A player that didn't start counts as a failure: use the fallback.
            check(mp.isPlaying) { "silent" }
            player = mp
        } catch (e: Exception) {
            runCatching { mp?.release() }
            player = null

            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val r = RingtoneManager.getRingtone(app, uri)
            if (r != null) {
                // Looping on a Ringtone needs Android 9. On older versions the fallback plays
                // once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) r.isLooping = true
                r.audioAttributes = attrs
                // A failed play() is swallowed, but the Ringtone is still kept so releasePlayer()
                // can stop it.
                runCatching { r.play() }
                ringtone = r
            }
        }
    }

    /**
     * Switch to communication mode and route audio to the speaker or the
     * earpiece. Does not touch the volume.
     */
    fun setSpeaker(context: Context, speaker: Boolean) {
        val am = context.applicationContext.getSystemService(AudioManager::class.java)
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = speaker
        route(am, speaker)
    }

    // On Android 12+ also select the matching communication device explicitly.
    private fun route(am: AudioManager, speaker: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val wantType = if (speaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                       else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        // If no matching built-in device is listed, routing is left to isSpeakerphoneOn alone.
        val dev = am.availableCommunicationDevices.firstOrNull { it.type == wantType } ?: return
        runCatching { am.setCommunicationDevice(dev) }
    }

    /** Stop the ring. If [who] is given, only stop if that owner still owns the
     *  ring (or nobody does). */
    fun stop(who: String? = null) {
        // With no owner given, the stop is unconditional. Otherwise it stops only when nobody owns
        // the ring or the owner matches.
        if (who != null && owner != null && owner != who) return
        releasePlayer()
        owner = null
    }

    /**
     * FULL teardown: stop the ring AND give back everything [start] touched:
     * the stream volume, the audio focus and the saved mode / speaker state.
     */
    fun restore(context: Context) {
        releasePlayer()
        owner = null
        val am = context.applicationContext.getSystemService(AudioManager::class.java)

        // Give the volume back first.
        if (savedVolume >= 0) {
            // The level goes back to the stream whose level the first boost() of the cycle saved.
            runCatching { am.setStreamVolume(volumeStream, savedVolume, 0) }
            savedVolume = -1
        }
        focus?.let { runCatching { am.abandonAudioFocusRequest(it) } }
        focus = null
        // Give back routing last.
        if (routed) {
            // Speaker state is reset before the mode.
            am.isSpeakerphoneOn = savedSpeaker
            am.mode = savedMode
            routed = false
        }
    }

    /**
     * Ensure the ring is audible. Saves the stream's current level once per
     * cycle so [restore] can return it, and only writes when the level is zero.
     */
    private fun boost(am: AudioManager, stream: Int) {
        val current = am.getStreamVolume(stream)
        // -1 means "not saved". The first boost of a cycle captures the level and its stream, and
        // restore() clears it.
        if (savedVolume < 0) { savedVolume = current; volumeStream = stream }
        if (current > 0) return // audible already — leave the level exactly as the user set it

        // Audible but not jarring: a fraction of max, not full.
        val max = am.getStreamMaxVolume(stream)
        // For example, max 7 gives 5.6, which becomes 5. Max 1 gives 0.8, which becomes 0 and is
        // lifted to 1.
        val target = (max * 0.8f).toInt().coerceAtLeast(1)
        runCatching { am.setStreamVolume(stream, target, 0) }
    }

    private fun releasePlayer() {
        // Each call is guarded separately, so a failing stop() still lets release() run.
        player?.let { runCatching { it.stop() }; runCatching { it.release() } }
        player = null
        ringtone?.let { runCatching { it.stop() } }
        ringtone = null
    }
}
