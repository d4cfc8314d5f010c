/*
 * Runs the random pairing screen on the shared form layout, with the text input hidden and two
 * buttons to start or leave. Each network call runs on the IO dispatcher inside a lifecycleScope
 * coroutine, and results come back on the main thread to update status or navigate. A positive
 * pair_id from join or poll opens the roulette chat and closes this screen.
 */
package site.syvitro.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The random pairing box.
//
// Nothing to type here: pressing the button joins the queue and waits until
// a pair is found or nobody is waiting.
class RouletteActivity : FormActivity() {
    // The join and poll loop now running; a second press while it waits does nothing.
    private var waiting: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.title).text = "Roulette"
        findViewById<EditText>(R.id.input).visibility = View.GONE
        findViewById<Button>(R.id.primary).text = "Start waiting"

        val leave = findViewById<Button>(R.id.secondary)
        leave.visibility = View.VISIBLE
        leave.text = "Leave"
        leave.setOnClickListener { leave() }

        findViewById<Button>(R.id.primary).setOnClickListener { waitForSomeone() }
    }

    private fun waitForSomeone() {
        // A null or finished job fails this check, so a press starts a fresh join once the last
        // wait has ended.
        if (waiting?.isActive == true) return
        status("Looking for someone")
        waiting = lifecycleScope.launch {
            try {
                var answer = withContext(Dispatchers.IO) { api.roulette("join") }
                // Poll every two seconds while still waiting without a pair.
                while (isActive && answer.optInt("pair_id") == 0 && answer.optBoolean("waiting")) {
                    // The delay is cancellable, so the loop stops when the lifecycle scope is
                    // cancelled.
                    delay(2000)
                    answer = withContext(Dispatchers.IO) { api.roulette("poll") }
                }
                // optInt gives 0 for a missing key, so an answer such as {"waiting": false} lands
                // in the else branch.
                val pairId = answer.optInt("pair_id")
                if (pairId > 0) {
                    startActivity(Intent(this@RouletteActivity, ChatThreadActivity::class.java)
                        .putExtra("kind", "roulette")
                        .putExtra("id", pairId)
                        .putExtra("name", "Roulette"))
                    // Finishing keeps this screen off the back stack, so Back from the chat does
                    // not return here.
                    finish()
                } else {
                    status("Nobody is waiting yet.")
                }
            } catch (e: Exception) {
                // The exception's message is shown when it has one, with a fixed fallback
                // otherwise.
                status(e.message ?: "Roulette did not answer.")
            }
        }
    }

    private fun leave() {
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { api.roulette("leave") }
                status("You left the queue.")
            } catch (e: Exception) {
                status(e.message ?: "Could not leave.")
            }
        }
    }
}
