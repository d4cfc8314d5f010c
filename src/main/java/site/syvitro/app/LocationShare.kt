package site.syvitro.app

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import java.util.Locale

/**
 * Captures the device's best recent location fix and renders it as an OSM link
 * for the chat.
 */
object LocationShare {

    // Ignore any cached fix older than this and ask for a fresh one instead.
    private const val FRESH_MS = 2 * 60 * 1000L
    private const val TIMEOUT_MS = 15 * 1000L

    /** Best available GPS/network location right now, or the best cached one when it is still fresh. */
    fun fetch(context: Context, done: (Location?) -> Unit) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val main = Handler(Looper.getMainLooper())
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }

        val fresh = providers
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { System.currentTimeMillis() - it.time < FRESH_MS }
            .maxByOrNull { it.time }
        if (fresh != null) { done(fresh); return }

        if (providers.isEmpty()) { done(null); return }

        var delivered = false
        lateinit var listener: LocationListener
        fun finish(loc: Location?) {
            if (delivered) return
            delivered = true
            runCatching { lm.removeUpdates(listener) }
            main.removeCallbacksAndMessages(null)
            done(loc)
        }
        listener = object : LocationListener {
            override fun onLocationChanged(loc: Location) { finish(loc) }
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }

        for (provider in providers) {
            runCatching { lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper()) }
        }
        main.postDelayed({ finish(null) }, TIMEOUT_MS)
    }

    /** Renders the fix as a compact chat message carrying a clickable OSM URL. */
    fun messageFor(loc: Location): String {
        val lat = String.format(Locale.US, "%.6f", loc.latitude)
        val lon = String.format(Locale.US, "%.6f", loc.longitude)
        return "\uD83D\uDCCD https://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=17/$lat/$lon"
    }
}
