/*
 * Lets an activity show above the lock screen, wake the display and keep it lit, using activity
 * methods from O_MR1 onward and window flags before.
 */
package site.syvitro.app

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

fun Activity.showOverLockScreen() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true)
        setTurnScreenOn(true)
    } else {
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
        )
    }
    // Sits outside the version check, so every release keeps the screen on.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}

/** Currently does nothing. */
fun watchIncoming(activity: AppCompatActivity, api: Api) {
}
