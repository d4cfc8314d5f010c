/*
 * Runs a live search over the loaded chat lines, rebuilding the result rows in the given layout on
 * every text change. Matching ignores case and uses the displayed body, and a tap on a row hands
 * its line to ChatThreadActivityOpenSearchResultClick.
 */
package site.syvitro.app

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import android.widget.TextView

class ChatThreadActivityOpenSearchWatcher internal constructor(
      private val results: LinearLayout,
      private val activity: ChatThreadActivity,
      private val dialog: Dialog,
      ) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(
          s: CharSequence?,
          start: Int,
          count: Int,
          after: Int,
          ) {
    }

    override fun onTextChanged(
          s: CharSequence?,
          start: Int,
          before: Int,
          count: Int,
          ) {
        // Old results are cleared on every change, including when the query becomes too short.
        results.removeAllViews()
        val query = s.toString().trim().lowercase()
        // After trimming, a one-letter query such as " a " shows no rows at all.
        if (query.length < 2) {
          return
        }

        // Only the last 30 matches are kept and then reversed, so rows run from the end of lines
        // backwards.
        val matches = activity.lines.filter { activity.shownBody(it).lowercase().contains(query) }.takeLast(30).reversed()
        if (matches.isEmpty()) {
          results.addView(TextView(activity).apply {
                setText("Нічого не знайдено")
                setTextColor(activity.getColor(R.color.muted))
                setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12))
              })
        }

        for (line in matches) {
          activity.sheetRow(results, "${activity.clock(line.createdAt)}  ${line.author}: ${activity.shownBody(line).take(90)}") {
                ChatThreadActivityOpenSearchResultClick(dialog, activity, line).invoke()
              }
        }
    }
}
