/*
 * Decides from a MinVersion gate whether to show an update dialog, and builds it. Only versions
 * newer than this build are shown. Optional updates are skipped once postponed for that exact
 * version code, which is stored in private shared preferences. Important updates are
 * non-cancelable and have no postpone button.
 */
package site.syvitro.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog

/**
 * Нагадування про оновлення.
 * Важливе оновлення (gate.important) — без «Не зараз». Легке — дається відкласти на цю версію.
 */
object UpdatePrompt {
    private const val PREFS = "update_prompt"
    private const val KEY_DISMISSED = "dismissed_latest"

    fun show(activity: Activity, gate: MinVersion) {
        // Версія не новіша за поточну збірку — нагадувати нема про що.
        if (gate.latest <= BuildConfig.VERSION_CODE) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only one postponed version code is kept, so a newer release prompts again, e.g.
        // dismissed 41, latest 42.
        if (!gate.important && prefs.getInt(KEY_DISMISSED, 0) == gate.latest) return

        val apk = gate.apk
        val title = if (gate.important) "Важливе оновлення" else "Доступна нова версія"
        val body = buildString {
            append("Версія ${gate.latest}. ")
            if (gate.notes.isNotBlank()) append(gate.notes)
            if (gate.important) append("\n\nЦе оновлення обов’язкове: без нього частина функцій не працюватиме.")
        }
        val dlg = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(body)
            .setCancelable(!gate.important)
            .setPositiveButton("Оновити") { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apk)))
            }
        // For important updates, setCancelable(false) also blocks back and outside taps, so
        // «Оновити» is the only way to close the dialog.
        if (!gate.important) {
            dlg.setNegativeButton("Не зараз") { _, _ ->
                prefs.edit().putInt(KEY_DISMISSED, gate.latest).apply()
            }
        }
        dlg.show()
    }
}
