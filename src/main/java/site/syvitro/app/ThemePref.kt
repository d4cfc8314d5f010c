/*
 * Keeps the chosen night mode in the private "look" preferences and hands it to AppCompatDelegate.
 * set saves and then applies the mode, while apply re-reads the saved value, which defaults to
 * following the system.
 */
package site.syvitro.app

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

object ThemePref {
  private const val KEY = "night_mode"
  fun get(context: Context): Int =
    context.getSharedPreferences("look", Context.MODE_PRIVATE).getInt(KEY, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
  fun set(context: Context, mode: Int) {
    context.getSharedPreferences("look", Context.MODE_PRIVATE).edit().putInt(KEY, mode).apply()
    AppCompatDelegate.setDefaultNightMode(mode)
  }
  fun apply(context: Context) = AppCompatDelegate.setDefaultNightMode(get(context))
}
